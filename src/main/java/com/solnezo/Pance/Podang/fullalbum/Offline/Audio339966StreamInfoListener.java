package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Routes stream metadata results from StreamMetadataTask to the activity for the given item.
 */
final class Audio339966StreamInfoListener implements StreamMetadataTask.ResultListener {
    final Audio339966 activity;
    final AudioItem item;
    
    Audio339966StreamInfoListener(Audio339966 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String errorMessage, int type) {
        switch (type) {
            // Only an HTTP error or a page that is not Shoutcast stores the message; every other
            // type is ignored.
            case StreamMetadataTask.ERROR_HTTP:
            case StreamMetadataTask.ERROR_NOT_SHOUTCAST:
                activity.lastHtml = errorMessage;                    
                break;
        }
        // No figures can be had: the lookup ends and the progress dialog closes with a message.
        activity.metadataTask = null;
        activity.gettingTrackItem = null;
        new Audio339966NoTrackInfoToast(activity).run();
    }
}
