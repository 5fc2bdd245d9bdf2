package com.solnezo.Pance.Podang.fullalbum.Offline;

/** How the player gets a remote track; kept in PodcastPreferences. */
public enum StreamMode {
    STREAM
}
