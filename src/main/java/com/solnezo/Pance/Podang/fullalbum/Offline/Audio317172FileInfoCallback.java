package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio317172FileInfoCallback
        implements InfoCallback
{



    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // With no details, artist, album and year are blanked so values from an earlier track do
        // not show.
        if(trackdetails != null)
        {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
    }

     Audio317172FileInfoCallback( Audio317172 audio, AudioItem audio_item) {
        outer = audio;
        item = audio_item;
    }

    final Audio317172 outer;
    final AudioItem item;
}
