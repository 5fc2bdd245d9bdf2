package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.os.Environment;

/**
 * The storage checks of the audio cache, whose files live on external storage.
 */
public final class CachePrefs {

    /**
     * Storage is writable: downloads may start and cached files may be deleted.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Storage is readable: cached files can be checked and played.
     */
    public static boolean isAutoCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
