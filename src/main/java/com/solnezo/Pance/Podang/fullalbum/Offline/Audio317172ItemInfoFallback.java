/*
 * Shows the track info dialog with only the item's own title and description, blanking every
 * tag-derived field, after removing dialog 3 and clearing metadataTask and gettingTrackInfo; it
 * matches the null-details path of Audio317172FileInfoCallback.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

final class Audio317172ItemInfoFallback
        implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

     Audio317172ItemInfoFallback(Audio317172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

     final Audio317172 activity;
     final AudioItem item;

}
