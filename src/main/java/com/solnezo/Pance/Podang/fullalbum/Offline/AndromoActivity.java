package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the action bar with the screen's title and the Up arrow to the
 * parent screen, the screen's content through the setContentView() hook, the toolbar colours
 * handed to onToolbarSwatchReady, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    /** The navigation style of this app, in which the parent screen is reached through Up. */
    static final String NAVIGATION_STYLE = "material";
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Finds the parent screen that Up leads to: the first class of the screen's parent names that exists. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String navigationStyle) {
            return NAVIGATION_STYLE.equals(navigationStyle) && findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    final Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build; try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now.
        final int mainColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
        dispatchToolbarSwatch(mainColor != 0 ? mainColor : -1, getToolbarTitleColor());
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    private void dispatchToolbarSwatch(int mainColor, int titleColor) {
        if (!getHandleCustomWindowColor() && mainColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final float[] hsv = new float[3];
            Color.colorToHSV(mainColor, hsv);
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        onToolbarSwatchReady(mainColor, titleColor);
    }

    /** The text colour of the toolbar theme, or -1 when the theme names no toolbar theme. */
    private int getToolbarTitleColor() {
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        return toolbarTheme != 0
                ? ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, toolbarTheme))
                : -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's content view; onCreate calls it before anything looks up a view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar's colours are known: its background colour and the colour of its
     * title, -1 for one that is not known.
     */
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
    }

    /** True when the screen colours the window's status bar itself; else the toolbar colour does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen's Up goes back to the screen it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the possible parent screens, tried in order. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called a moment after the screen is created, so ads load once the screen shows. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Finishes a screen's options menu: its action icons take the toolbar's title colour unless
     * keepIconColors is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        final int titleColor = getToolbarTitleColor();
        if (!keepIconColors && titleColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    final Drawable tinted = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(tinted, titleColor);
                    menu.getItem(i).setIcon(tinted);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            final Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
