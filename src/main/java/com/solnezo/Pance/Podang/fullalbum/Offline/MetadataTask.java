package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread; a screen holds its running lookup as a
 * MetadataTask so that it can cancel it. Results reach the callback on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags a retriever with a data source has found; null values become "". */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        final TrackDetails details = new TrackDetails();
        details.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
