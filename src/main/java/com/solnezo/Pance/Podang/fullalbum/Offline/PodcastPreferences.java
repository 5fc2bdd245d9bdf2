/*
 * Reads the stored stream mode from a private preferences file and falls back to STREAM when the
 * key is absent or holds a name StreamMode does not have.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;

/** The app's podcast settings, kept in their own preferences file. */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.solnezo.Pance.Podang.fullalbum.Offline.PodcastPreferences";
    private static final String STREAM_MODE = "STREAM_MODE";

    private PodcastPreferences() {
    }

    public static StreamMode getStreamMode(Context context) {
        final String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(STREAM_MODE, StreamMode.STREAM.name());
        try {
            // valueOf throws on an unknown stored name, which the catch turns into the STREAM
            // default.
            return StreamMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamMode.STREAM;
        }
    }
}
