package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * One entry of the audio cache index: where the track's file is cached, whether its download
 * finished, its state and its saved play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
