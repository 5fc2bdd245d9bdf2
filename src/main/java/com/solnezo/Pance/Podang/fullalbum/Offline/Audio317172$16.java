package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Listener for a stream metadata request on one item; keeps the failing response text for later
 * display.
 */
final class Audio317172$16
        implements StreamMetadataTask.ResultListener
{


    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Audio317172.access$3300(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        // Only error codes -3 and -1 keep the response body; other errors are ignored.
        if (errorCode != -3 && errorCode != -1)
            return;
        outer.lastBadHtml = response;
    }

     Audio317172$16( Audio317172 audio, AudioItem audio_item) {
        outer = audio;
        item = audio_item;

    }

    final Audio317172 outer;
    final AudioItem item;

}
