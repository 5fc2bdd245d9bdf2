package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resource ids and colours from the current theme, or from a theme applied over it. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource that the theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getTextColor(Context context, int attr, int fallbackColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            final ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallbackColor;
        } finally {
            a.recycle();
        }
    }
}
