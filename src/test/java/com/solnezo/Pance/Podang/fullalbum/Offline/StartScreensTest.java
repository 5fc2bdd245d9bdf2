/*
 * Opens MainActivity and checks that its ListView lists the three screen titles in order. For each
 * row it clicks the row, builds the activity from the intent the click started, and checks the
 * screen's title. Pressing Up on each screen must start MainActivity and finish the screen, which
 * is then torn down before the next row. Native graphics mode lets save draw real pixels when the
 * start.png property names a directory. The playback and cache services are bound before any
 * screen opens, and the cache is released at the end.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: the launcher lists the three screens by title; each screen opens from it, and Up
 * returns to it. With -Dstart.png=DIR a PNG of the launcher and of each screen opened
 * is saved in DIR (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

    @Test
    public void launcherOpensEachScreenAndUpReturns() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The screens bind the real playback and cache services.
        final AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache service is matched by its START action intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.screen_list);
        final String[] titles = {app.getString(R.string.Audio317162_activity_title),
                app.getString(R.string.Audio317172_activity_title),
                app.getString(R.string.Audio339966_activity_title)};
        // Exactly one row per title.
        assertEquals(titles.length, list.getCount());
        save(main, "launcher");

        int opened = 0;
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // Fires the list's item click listener for row i, with no view and id i.
            list.performItemClick(null, i, i);
            final Intent open = shadowOf(main).getNextStartedActivity();
            // The screen class comes from the started intent's component, so the test follows
            // whichever activity the launcher starts.
            final Class<?> screenClass = Class.forName(open.getComponent().getClassName());
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screenClass.asSubclass(Activity.class), open).setup();
            final Activity screen = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            // Each screen's title matches the launcher row that opened it.
            assertEquals(titles[i], screen.getTitle().toString());
            save(screen, screenClass.getSimpleName());
            opened++;

            // android.R.id.home is the id the action bar's Up button sends.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            final Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
            // Closed, the screen lets go of the app-wide LocalBroadcastManager.
            controller.pause().stop().destroy();
        }
        assertEquals(titles.length, opened);
        // Destroys the cache service and sets the shared audio_cache.dat entry to null.
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Draws the window as shown into DIR/name.png when -Dstart.png=DIR is given. */
    private static void save(Activity activity, String name) throws IOException {
        final String dir = System.getProperty("start.png");
        // Without the property, or with it empty, nothing is drawn or written.
        if (dir == null || dir.isEmpty()) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates DIR and any missing parents.
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
