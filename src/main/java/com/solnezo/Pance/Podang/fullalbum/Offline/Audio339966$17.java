package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Fills the activity's track info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio339966$17 implements InfoCallback {
    final Audio339966 activity;
    final AudioItem album;
    
    Audio339966$17(Audio339966 main, AudioItem album) {
        activity = main;
        this.album = album;
    }
    
    @Override
    public final void onInfo(TrackDetails trackDetails) {
        activity.removeDialog(3);
        Audio339966.access$5300(activity);
        activity.trackInfoTitle = album.title;
        // A null result leaves artist, album and year empty rather than null, so the dialog can
        // still be shown.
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
        activity.trackInfoDescription = album.description;
        Audio339966.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio339966.access$5500(activity);
        activity.showDialog(2);
    }
}
