/*
 * Receives the result of a track-details lookup for one AudioItem and hands it to the Audio317172
 * activity, which keeps the lookup and dialog state in plain fields.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Fills the track info fields from a file's tags and shows the track info dialog in place of the
 * progress dialog.
 */
final class Audio317172FileInfoCallback
        implements InfoCallback
{



    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        // metadataTask and gettingTrackInfo are cleared so neither still refers to the finished
        // lookup.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not show.
        if(trackDetails != null)
        {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
    }

     Audio317172FileInfoCallback(Audio317172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio317172 activity;
    final AudioItem item;
}
