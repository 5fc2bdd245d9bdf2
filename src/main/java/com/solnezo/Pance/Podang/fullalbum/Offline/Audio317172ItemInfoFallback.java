package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Audio317172ItemInfoFallback
        implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

     Audio317172ItemInfoFallback( Audio317172 audio, AudioItem audio_item) {
        outer = audio;
        item = audio_item;

    }

     final Audio317172 outer;
     final AudioItem item;

}
