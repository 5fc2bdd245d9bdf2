package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever keeps its own duplicate of the descriptor; this one is let go with afd.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
