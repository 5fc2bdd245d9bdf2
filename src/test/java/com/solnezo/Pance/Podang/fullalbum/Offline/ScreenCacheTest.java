/*
 * Drives a screen's track context menu against real AudioService and AudioCacheService instances,
 * and each subclass names the screen through screenClass. setUp starts a local HTTP server that
 * serves SONG at two paths and registers the services' binders for the intents the screen binds
 * with. open builds the screen and points row 1 at a server path. run hands each service the app
 * started to its service, but keeps FileDownloader intents in downloads until download or a test
 * runs them. The tests pick menu entries by group id with trackMenu, then check the groups
 * offered, the cache state and the file on disk.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache in a screen (one subclass per screen): it binds both services, runs its
 * CacheSyncTask, and its track menu offers groups 11 to 19 for the rows their handlers act on.
 * Row 1 is turned into a remote file on a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCacheTest {
    /**
     * Package prefix of the two bind actions used in setUp.
     */
    static final String P = "com.solnezo.Pance.Podang.fullalbum.Offline.";
    /**
     * Body the server writes per chunk, 3 * 1024 * 1024 + 5 = 3,145,733 bytes; a finished
     * /song.mp3 download must match this length exactly, and the cancel test waits until the
     * cached file has reached it.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024 + 5];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every DataSource the shadow media player was asked about, in order, so a test reads the last
     * entry to see what playback opened.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * FileDownloader intents held back by run, oldest first, so a test chooses when and on which
     * thread a download runs.
     */
    private final List<Intent> downloads = new ArrayList<>();
    /**
     * Gate between the first and later chunks of /slow.mp3; once counted down, every waiting or
     * later wait returns at once, and tearDown counts it down so no handler is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> screen;
    /**
     * Row 1's item as open rewrote it; its uri is the key for every cache lookup in the tests.
     */
    private AudioItem remote;

    /**
     * The activity under test; each subclass returns its own screen class.
     */
    protected abstract Class<? extends Activity> screenClass();

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted to any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread at once, so a sync task started by the screen has
        // finished when the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source is reported as 2500 ms long with no preparation delay, and is
        // recorded in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2500, 0);
        });
        // Port 0 lets the system choose a free port; base reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, SONG.length));
        // 3 MiB, then the rest only once the test lets go
        server.createContext("/slow.mp3", ex -> reply(ex, 3L * SONG.length));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both services are created but not started; run delivers their start intents, and bind
        // hands their binders to the screen.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(P + "audio.action.START", AudioService.class, player.get().onBind(null));
        bind(P + "AudioCache.action.START", AudioCacheService.class, cache.get().onBind(null));
    }

    /**
     * Makes a bindService call with this action, context and service class receive binder, so the
     * screen talks to the instances held in player and cache.
     */
    private void bind(String action, Class<? extends Service> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, service), new ComponentName(app, service), binder);
    }

    /**
     * Declares length as the body size, sends one SONG, then for each further SONG-sized chunk
     * waits on release (at most 20 s) before writing it. For /song.mp3 the length is one SONG and
     * the loop never runs; for /slow.mp3 it is three, so after the first chunk sent is 3,145,733
     * and two more waits and writes follow.
     */
    private void reply(HttpExchange ex, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(SONG);
            // Flushes so the first chunk reaches the client before the handler blocks on release.
            out.flush();
            for (long sent = SONG.length; sent < length; sent += SONG.length) {
                release.await(20, TimeUnit.SECONDS);
                out.write(SONG);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    @After
    public void tearDown() {
        // screen is only set by open; when set, the screen is paused, stopped and destroyed before
        // the services it was bound to.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        cache.destroy();
        player.destroy();
        // Frees a /slow.mp3 handler that may still be waiting, before the server stops with no
        // grace delay.
        release.countDown();
        server.stop(0);
        // Sets the shared audio_cache.dat entry to null so the next test does not start from this
        // test's cache entries.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Undoes the inline executor set in setUp.
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the screen; row 1 becomes the remote file at path. */
    private void open(String path) {
        // setup takes the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(screenClass()).setup();
        // Delivers the services the screen started while coming up.
        run();
        // The screen keeps its Playlist in a private field named playlist.
        Playlist playlist = ReflectionHelpers.getField(screen.get(), "playlist");
        remote = playlist.getItem(1);
        // Row 1 now names the local server, for example base + "/slow.mp3", and is treated as a
        // FILE source.
        remote.uri = base + path;
        remote.source = AudioItem.Source.FILE;
    }

    /** Hands what the app started to the services (downloads wait in downloads), runs what is posted. */
    private void run() {
        // Runs what setup or a menu action posted before checking started services, since posted
        // work may start more of them.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started intents one at a time until none is left; intents for any other component
        // are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 for every command.
                player.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // The loader's work runs at once on this thread through handle.
                handle(AudioCacheLoader.class, intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloads.add(intent);
            }
            // Idles after each intent so services started by that work join the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds and creates a fresh instance for each intent and calls its protected onHandleIntent
     * through reflection, on the test thread instead of the service's worker.
     */
    private void handle(Class<? extends IntentService> serviceClass, Intent intent) {
        ReflectionHelpers.callInstanceMethod(IntentService.class,
                Robolectric.buildService(serviceClass, intent).create().get(), "onHandleIntent",
                ClassParameter.from(Intent.class, intent));
    }

    /** Runs the waiting downloads the way the downloader's worker thread does. */
    private void download() {
        // Takes the oldest download each time and calls run afterwards, which may queue further
        // downloads; the loop ends only when none is waiting.
        while (!downloads.isEmpty()) {
            handle(FileDownloader.class, downloads.remove(0));
            run();
        }
    }

    private ContextMenuBuilder menu(int position) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Without a measure and a layout the list holds no view holders; a 480 by 800 layout binds
        // the rows that fit, so positions 0 and 1 get one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // Lets the row fill the builder with the entries its context menu offers.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** The cache and player groups (11 to 19) that the row's track menu offers. */
    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = menu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Keeps menu order and repeats, so List.of(11, 12, 14) only equals a menu offering
            // exactly those groups in that order; lower group ids are skipped.
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private void trackMenu(int position, int group) {
        ContextMenuBuilder menu = menu(position);
        // Selects the first entry of the group, dispatches it to the screen, then runs what it
        // started; with no such entry it fails, naming the groups the row does offer.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.get().onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " in " + groups(position));
    }

    private File cachedFile() {
        // Path the cache service reports for row 1's uri; the file may not exist.
        return new File(cache.get().getCachePath(remote.uri));
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws IOException {
        open("/song.mp3");
        // An uncached remote row offers groups 11, 12 and 14.
        assertEquals(List.of(11, 12, 14), groups(1));
        // Group 12 only queues a FileDownloader intent; download runs it against /song.mp3.
        trackMenu(1, 12);
        download();
        assertTrue(cache.get().isCached(remote.uri));
        assertEquals(SONG.length, Files.size(cachedFile().toPath()));
        // Once cached, the row offers 14 and 19 instead.
        assertEquals(List.of(14, 19), groups(1));

        trackMenu(1, 14);
        assertTrue(player.get().isPlaying());
        // Playback opened the cached file, not the server URL.
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), played.get(played.size() - 1));
        assertFalse(player.get().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() {
        open("/song.mp3");
        // Group 11 does not play while its download is still waiting.
        trackMenu(1, 11);
        assertFalse(player.get().isPlaying());
        download();
        assertTrue(player.get().isPlaying());
        assertEquals(remote, player.get().getCurrentItem());
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        open("/slow.mp3");
        // Group 12 queues one downloader intent, which the next statement gives to a real service
        // instead of to download.
        trackMenu(1, 12);
        // the downloader's own worker thread runs the download
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, downloads.remove(0)).create().startCommand(0, 1);
        // until the worker waits for the rest: the cancel then reaches the running download
        for (int i = 0; i < 1000 && cachedFile().length() < SONG.length; i++) {
            // Polls every 10 ms, at most 1000 times (about 10 s), calling run so what the worker
            // posts reaches the services.
            Thread.sleep(10);
            run();
        }
        // While downloading, the row offers 13 and 14.
        assertEquals(List.of(13, 14), groups(1));
        trackMenu(1, 13);
        // The intent queued by group 13 goes to the same service instance as start id 2 while the
        // first download still runs.
        downloader.withIntent(downloads.remove(0)).startCommand(0, 2);
        downloader.destroy();
        // the worker reports the cancel once the download loop has stopped and let go of the file
        release.countDown();
        // Polls up to about 10 s for the cache item to reach CANCELLED.
        for (int i = 0; i < 1000 && cache.get().getCacheItem(remote.uri).state != CacheItem.CacheState.CANCELLED; i++) {
            Thread.sleep(10);
            run();
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getCacheItem(remote.uri).state);
        // After the cancel the row is back to the uncached groups and no partial file is left.
        assertEquals(List.of(11, 12, 14), groups(1));
        assertFalse(cachedFile().exists());
        assertFalse(cache.get().isCached(remote.uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        open("/song.mp3");
        trackMenu(1, 12);
        download();
        File file = cachedFile();
        assertTrue(file.exists());
        // Group 19 deletes the cached file.
        trackMenu(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(remote.uri));
        assertEquals(List.of(11, 12, 14), groups(1));
    }

    @Test
    public void playPauseResumeRewindAndStopFromTheTrackMenu() {
        open("/song.mp3");
        // Row 0, left as the screen built it, offers only group 14.
        assertEquals(List.of(14), groups(0));
        trackMenu(0, 14);
        assertTrue(player.get().isPlaying());
        assertEquals(0, ((Playlist) ReflectionHelpers.getField(screen.get(), "playlist")).getCurrentIndex());
        // pause, stop and rewind only for the current row
        assertEquals(List.of(16, 17, 18), groups(0));
        // Row 1, not current, still shows the uncached groups.
        assertEquals(List.of(11, 12, 14), groups(1));

        trackMenu(0, 16);
        assertTrue(player.get().isPaused());
        // Paused, the current row offers 15 in place of 16.
        assertEquals(List.of(15, 17, 18), groups(0));
        trackMenu(0, 15);
        assertTrue(player.get().isPlaying());

        // Advances the main looper clock by 1200 ms; the shadow player's position moves with it,
        // past 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(player.get().getCurrentPosition() >= 1000);
        trackMenu(0, 18);
        // Group 18 rewinds to below 1000 ms.
        assertTrue(player.get().getCurrentPosition() < 1000);

        trackMenu(0, 17);
        assertTrue(player.get().isStopped());
        // Stopped, the row offers only play again.
        assertEquals(List.of(14), groups(0));
    }

    @Test
    public void syncSquaresCacheStatesWithTheDiskAndThePlayer() throws IOException {
        // the screen's own cache file is merged into the shared one when the cache service binds
        String name = screenClass().getSimpleName() + "_cache.dat";
        // An AudioCacheMap saved under the screen's file name, marking track3.ogg downloaded at a
        // path that does not exist.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setDownloaded("track3.ogg", true);
        own.setPath("track3.ogg", "/nowhere/track3.ogg");
        own.save(app, name);
        open("/song.mp3");
        // Opening merged the screen's file: track3.ogg counts as cached and the file is gone.
        assertTrue(cache.get().isCached("track3.ogg"));
        assertFalse(app.getFileStreamPath(name).exists());

        trackMenu(1, 12);
        download();
        trackMenu(0, 14);
        // Deletes the cached file behind the cache service's back while row 0 plays.
        assertTrue(cachedFile().delete());
        // Stopping and restarting the screen runs its sync again, with run after each step.
        screen.pause().stop();
        run();
        screen.restart().resume();
        run();

        // The sync dropped both entries whose files are missing.
        assertFalse(cache.get().isCached(remote.uri));
        assertFalse(cache.get().isCached("track3.ogg"));
        assertEquals(List.of(11, 12, 14), groups(1));
        // Row 0, still playing, is marked PLAYING.
        assertEquals(CacheItem.CacheState.PLAYING, cache.get().getCacheItem(
                ((Playlist) ReflectionHelpers.getField(screen.get(), "playlist")).getUri(0)).state);
    }
}
