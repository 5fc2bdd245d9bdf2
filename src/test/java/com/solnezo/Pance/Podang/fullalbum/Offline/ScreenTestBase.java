/*
 * Shared Robolectric tests for the screens, parameterised by the screen class and the
 * IntentService class the screen starts for its own work. A subclass sets service before calling
 * bindServices, binds before open, and ends with releaseCache; the two tests here rely on that
 * order. run plays the part of the system: AudioService intents go straight to onStartCommand,
 * managerClass and SetRingtoneService intents run synchronously through onHandleIntent, and the
 * main looper is idled between them. routeFeedPortToServer lets subclasses send feed requests to
 * their own HttpServer.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the screen tests share: the screen A, the services it binds and the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<A extends Activity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default ProxySelector as it was when this instance was built, kept so a subclass can put it
     * back after routeFeedPortToServer replaces it.
     */
    protected final ProxySelector proxySelector = ProxySelector.getDefault();
    private final Class<A> screenClass;
    /**
     * IntentService class whose started intents run handles synchronously.
     */
    private final Class<? extends IntentService> managerClass;
    /**
     * Set by the subclass; bindServices calls its onBind, so it must be set by then.
     */
    protected AudioService service;
    protected ServiceController<AudioCacheService> cacheController;
    protected ActivityController<A> controller;
    protected A screen;
    protected HttpServer server;

    protected ScreenTestBase(Class<A> screenClass, Class<? extends IntentService> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
    }

    /** Binds service and a new AudioCacheService for the screen. */
    protected void bindServices() {
        // AudioService is matched by component alone, the cache service by its START action
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    protected void releaseCache() {
        // Destroys the cache service and sets the shared audio_cache.dat entry to null for the
        // next test.
        cacheController.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    protected A open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Delivers what the screen started while coming up.
        run(0);
        return screen;
    }

    /** Hands the intents the app started to their services, then runs what is posted. */
    protected void run(long millis) {
        // Started intents are already recorded, so no idle precedes the first; intents for any
        // other component are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(managerClass.getName())) {
                // A new service instance for each intent.
                handle(Robolectric.buildService(managerClass).create().get(), intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                handle(Robolectric.buildService(SetRingtoneService.class).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then moves the main looper clock forward by millis; with 0 only what is already due
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void handle(IntentService target, Intent intent) {
        try {
            // onHandleIntent is declared protected in IntentService; invoking it there dispatches
            // to the subclass's override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(target, intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including an exception thrown by onHandleIntent itself,
            // fails the test with it as the cause.
            throw new AssertionError(e);
        }
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        run(0);
    }

    protected void option(int id) {
        // A RoboMenuItem carries only the id, which is all the screen's handler receives.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run(0);
    }

    /** The screen's list, its rows bound anew to what the adapter holds. */
    private RecyclerView laidOutList() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measure and layout at 480 by 800 bind the rows that fit, so their view holders can be
        // found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The titles in the playlist's order, or as the laid-out rows show them. */
    private List<String> titles(boolean shown) {
        RecyclerView list = laidOutList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Shown titles come from each row's row_title view, the others from the adapter's
            // items; both walk the adapter's item count.
            titles.add(shown ? ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title))
                    .getText().toString() : ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    @Test
    public void afterShuffleEveryRowShowsTheTrackThatATapOnItPlays() {
        open(new Intent());
        List<String> before = titles(true);
        // Three tracks may keep their order: shuffle again until the playlist's order differs.
        for (int i = 0; i < 20 && titles(false).equals(before); i++) {
            // Each pass shuffles once; after 20 passes the test goes on whatever the order.
            option(R.id.shuffle_mode_on);
        }
        List<String> shown = titles(true);
        for (int i = 0; i < shown.size(); i++) {
            // Taps row i on a freshly laid-out list, then checks the service plays the title that
            // row showed.
            laidOutList().findViewHolderForAdapterPosition(i).itemView.performClick();
            run(0);
            assertEquals(shown.get(i), service.getNowPlayingText());
        }
    }

    @Test
    public void aRecreatedScreenDoesNotPlayItsAutoPlayTrackAgain() {
        // Opens with AutoPlayTrack set to 1, then next moves playback on to another track.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        click(R.id.next);
        String playing = service.getNowPlayingText();
        // recreate rebuilds the activity with the same intent, extra included; what plays must not
        // change.
        screen = controller.recreate().get();
        run(0);
        assertEquals(playing, service.getNowPlayingText());
    }

    /** Sends requests for port 9, where the test arrays' feed lives, to the local server. */
    protected static void routeFeedPortToServer(HttpServer server) {
        // Replaces the JVM-wide default, so it stays in effect for every later connection until a
        // test restores proxySelector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Port 9 URIs go through an HTTP proxy at the server's address, so the server
                // receives the request with its full URI; every other URI connects directly.
                return Collections.singletonList(uri.getPort() == 9
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            // Failed connections are not recorded.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
