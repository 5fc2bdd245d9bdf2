/*
 * Runs once a track-details lookup for one item returns, setting the activity fields before
 * showDialog(2) is called. Title and description always come from the item and the Shoutcast field
 * is always blanked; a null result leaves artist, album and year as empty strings rather than
 * null. Clearing metadataTask and gettingTrackItem drops the activity's references to the finished
 * lookup.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Fills the activity's track info fields from the lookup result and shows the track info dialog
 * in place of the progress dialog.
 */
final class Audio339966FileInfoCallback implements InfoCallback {
    final Audio339966 activity;
    final AudioItem item;
    
    Audio339966FileInfoCallback(Audio339966 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if (trackDetails == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackItem = null;
        activity.showDialog(2);
    }
}
