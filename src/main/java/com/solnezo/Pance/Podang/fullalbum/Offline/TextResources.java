package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;

/**
 * The text a screen falls back on when it has nothing of its own to name, such as what a share
 * says is playing: by default the app's label.
 */
public final class TextResources {
    private TextResources() {
    }

    public static int getDefaultTextId(Context context) {
        final int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static CharSequence getText(Context context, int textId) {
        return context.getText(textId);
    }
}
