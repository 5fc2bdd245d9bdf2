package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Shows dialog 2 with only the album's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
final class Audio339966$18 implements Runnable {
    final Audio339966 activity;
    final AudioItem album;
    
    Audio339966$18(Audio339966 main, AudioItem album) {
        activity = main;
        this.album = album;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio339966.access$5300(activity);
        Audio339966.access$5500(activity);
        activity.trackInfoTitle = album.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = album.description;
        Audio339966.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
