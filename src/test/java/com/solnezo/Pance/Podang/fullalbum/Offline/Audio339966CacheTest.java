/*
 * Points the cache tests inherited from ScreenCacheTest at the Audio339966 screen by returning its
 * class from screenClass.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Activity;

public class Audio339966CacheTest extends ScreenCacheTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio339966.class;
    }
}
