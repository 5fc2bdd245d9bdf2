package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * Receives the result of a file's or a bundled asset's tag lookup (FileMetadataTask,
 * AssetMetadataTask) on the main thread: the tags, or null when the file could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackDetails details);
}
