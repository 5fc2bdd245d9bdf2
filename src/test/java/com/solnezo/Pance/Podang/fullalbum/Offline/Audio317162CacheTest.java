/*
 * Runs the shared ScreenCacheTest checks against the Audio317162 screen class.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Activity;

public class Audio317162CacheTest extends ScreenCacheTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio317162.class;
    }
}
