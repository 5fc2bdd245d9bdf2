/*
 * Reads a track's title, artist, album and year on a worker thread through MetadataTask.readTags,
 * and passes them, or null on failure, to the callback on the main thread.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its uri: a remote file (http, https) or a local path. */
public class FileMetadataTask extends MetadataTask<String, TrackDetails> {
    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        final String uri = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote URIs use the overload that takes request headers, here an empty map;
                // local paths use the single-argument form.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A runtime failure while setting the source or extracting tags yields null, which the
            // callback treats as an unreadable file.
            return null;
        } finally {
            // The retriever is released on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
