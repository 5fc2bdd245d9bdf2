package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which can't be had here. It shows no ads: the content-ad
 * layout stays empty and resuming does nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
