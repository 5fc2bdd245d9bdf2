/*
 * Robolectric tests of the audio cache, driven by sending AudioCacheService its command intents
 * and then running the worker services it starts. Those workers do not run by themselves, so
 * handle() takes each started intent from the shadow application and calls onHandleIntent on a
 * fresh instance on the test thread. A local HttpServer serves a song, an HTML page and a slow
 * song that stalls until the release latch opens. A LocalBroadcastManager receiver records every
 * cache broadcast in events, and names() turns them into action suffixes so tests can assert their
 * order. tearDown destroys the service and clears the static state the tests touch: the receiver,
 * the latch, the cache registry entries and the AsyncTask executor.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Tests of the cache, each driven through AudioCacheService's intents and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action and extra: commands are P + "AudioCache.action." + name, and
     * extras are P + "extra." + name.
     */
    private static final String P = "com.solnezo.Pance.Podang.fullalbum.Offline.";
    /**
     * 3 MiB plus 5 bytes, 3,145,733 in all, so the size is not a whole number of KiB; it is filled
     * with a repeating 0 to 255 pattern in setUp.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024 + 5];

    /**
     * Every recorded broadcast, in the order it arrived.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Service intents already drained from the shadow application but not yet taken, so take() can
     * pick them by class in any order.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Gate for the slow endpoint; a test or tearDown counts it down to let the rest of the body
     * flow.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cast wraps i into a byte, so positions 256 apart hold the same value and a shifted
        // or lost chunk fails assertArrayEquals.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", SONG, SONG.length));
        // The 7 in the header is the length of "<html/>"; the text/html type is what turns this
        // download into an error.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html/>".getBytes(), 7));
        // 3 MiB, then the rest only once the test lets go
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", SONG, 3 * SONG.length));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Sends the headers with the declared length, then the body. When length is larger, it waits
     * on release before each extra copy. For /slow.mp3 with N = SONG.length and a length of 3N,
     * one copy goes out, then two more after waits, with sent at N and 2N; at 3N the loop ends.
     */
    private void reply(HttpExchange ex, String type, byte[] body, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
            out.flush();
            for (long sent = body.length; sent < length; sent += body.length) {
                // Each wait gives up after 20 s, so a test that never counts down cannot hold the
                // handler thread forever.
                release.await(20, TimeUnit.SECONDS);
                out.write(body);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry are static: leave nothing for the next test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees a /slow.mp3 handler that may still be blocked in await.
        release.countDown();
        server.stop(0);
        for (String f : new String[] {"audio_cache.dat", "other_cache.dat", "Audio317172_cache.dat"}) {
            // Setting null clears the static registry entry for each cache file name the tests
            // use.
            AudioCacheService.putCache(f, null);
        }
        ShadowPausedAsyncTask.reset();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * uri may be null for commands that take no file. The autoplay extras are added only when a
     * PendingIntent is given.
     */
    private void command(String action, String uri, PendingIntent autoPlay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (autoPlay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
        }
        // Flags 0, start id 1. Idling afterwards runs what the service posted to the main looper,
        // including local broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** Takes the first intent started (or sent through a PendingIntent) for that service. */
    private Intent take(String className) {
        // Every call drains all newly started services into started first, so none are lost when a
        // different class is asked for. It returns null when none match, which tests use to show
        // that nothing was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(className)) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Runs the next request for an IntentService the way its worker thread does. */
    private void handle(Class<?> serviceClass) {
        Intent intent = take(serviceClass.getName());
        assertNotNull(serviceClass.getSimpleName() + " not started", intent);
        // A fresh instance per request is built with the intent. Calling onHandleIntent directly
        // makes the work synchronous, and idle() then delivers what it broadcast.
        Object instance = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent)
                .create().get();
        ReflectionHelpers.callInstanceMethod(instance, "onHandleIntent",
                ClassParameter.from(Intent.class, intent));
        idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps what follows the last dot, for example P + "AudioCache.broadcast.DOWNLOADED"
        // becomes "DOWNLOADED".
        for (Intent e : events) names.add(e.getAction().substring(e.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private Intent last() {
        return events.get(events.size() - 1);
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Request code 7 and flags 0. When sent, the PendingIntent shows up as a started
        // AudioService intent with the PLAY action.
        return PendingIntent.getService(app, 7, play, 0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, and idles the main looper each
        // time so broadcasts posted from other threads reach the recorder. The final assert fails
        // if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadLandsInCacheAndAutoplays_thenCachedFileAnswersAlreadyInCache() throws Exception {
        String uri = base + "/song.mp3";
        command("DOWNLOAD", uri, playIntent());
        handle(FileDownloader.class);

        File file = new File(service.getCachePath(uri));
        // The cache file lies under the external storage directory.
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("PROGRESS", "DOWNLOADING", "DOWNLOADED"), names());
        // The first PROGRESS carries the Content-Length, which is SONG.length.
        assertEquals(SONG.length, events.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // Autoplay sent the PendingIntent, so AudioService got PLAY.
        assertEquals(P + "audio.action.PLAY", take(P + "AudioService").getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        // A second DOWNLOAD of a cached uri starts no FileDownloader. It answers ALREADY_IN_CACHE
        // with the file path and still sends the autoplay intent.
        command("DOWNLOAD", uri, playIntent());
        assertEquals(List.of("ALREADY_IN_CACHE"), names());
        assertEquals(file.getPath(), last().getStringExtra(P + "extra.TO_PATH"));
        assertNotNull(take(P + "AudioService"));
        assertEquals(null, take(FileDownloader.class.getName()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        // /missing.mp3 has no context, so the server answers 404. Each error message must name its
        // cause, "text/html" for one and "404" for the other.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = base + path;
            events.clear();
            command("DOWNLOAD", uri, null);
            handle(FileDownloader.class);
            assertEquals(List.of("DOWNLOADING", "ERROR"), names());
            assertEquals(uri, last().getStringExtra(P + "extra.FILE"));
            assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE"),
                    last().getStringExtra(P + "extra.ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            // A failed download leaves no file behind and nothing marked cached.
            assertFalse(new File(service.getCachePath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void downloadWithoutWritableStorageStartsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        command("DOWNLOAD", base + "/song.mp3", null);
        // With read-only storage nothing starts, the uri is not tracked and no foreground
        // notification is posted, so its id stays 0.
        assertEquals(null, take(FileDownloader.class.getName()));
        assertFalse(service.isTracked(base + "/song.mp3"));
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = base + "/song.mp3";
        command("DOWNLOAD", uri, null);
        handle(FileDownloader.class);
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        command("DELETE", uri, null);
        assertEquals("DELETED", names().get(names().size() - 1));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After a delete the item remains known, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        command("DOWNLOAD", uri, null);
        // the downloader's own worker thread runs the download
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, take(FileDownloader.class.getName())).create().startCommand(0, 1);
        await(() -> names().contains("PROGRESS"));
        File file = new File(service.getCachePath(uri));
        // The file already exists while only part of the body has arrived.
        assertTrue(file.exists());

        service.cancelDownload(uri);
        // The cancel reaches the downloader as a further intent, which it answers by stopping
        // itself.
        downloader.withIntent(take(FileDownloader.class.getName())).startCommand(0, 2);
        // stopSelf() destroys the service on a device; Robolectric only records it
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // the worker reports the cancel once the download loop has stopped
        release.countDown();
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        await(() -> !file.exists());
        // The cancel leaves the item CANCELLED with its file deleted, and DOWNLOADED is never
        // sent.
        assertFalse(names().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLoadCancelLeavesTheQueuedLoadsAndARequestWithoutExtrasIsAnError() {
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // the worker thread waits, so the cancel stays queued until the test lets it run
        Looper worker = ReflectionHelpers.getField(loader, "mServiceLooper");
        shadowOf(worker).pause();
        // LOAD_CANCEL is handled in onStartCommand and does not stop the loader.
        loader.onStartCommand(new Intent(AudioCacheLoader.LOAD_CANCEL, null, app, AudioCacheLoader.class), 0, 1);
        assertFalse(shadowOf(loader).isStoppedBySelf());
        // the cancel also reaches the worker thread's queue, where it is no request
        shadowOf(worker).idle();
        // An intent with no action and no extras is answered with a single ERROR broadcast.
        ReflectionHelpers.callInstanceMethod(loader, "onHandleIntent",
                ClassParameter.from(Intent.class, new Intent(app, AudioCacheLoader.class)));
        idle();
        assertEquals(List.of("ERROR"), names());
    }

    @Test
    public void aDownloadQueuedBeforeAnyCacheFileIsKeptInTheFileChosenNext() {
        String uri = base + "/song.mp3";
        // The DOWNLOAD is sent before any cache file is current. Choosing audio_cache.dat then
        // starts a load, and after it the downloader runs, so the item ends up cached in that
        // file.
        command("DOWNLOAD", uri, null);
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class);
        handle(FileDownloader.class);
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedIndexIsReadBack() {
        String uri = base + "/song.mp3";
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class);
        // The three fields set here are what the reload below must bring back.
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setProgress(uri, 42);
        command("SAVE_CACHE", null, null);
        handle(AudioCacheSaver.class);
        assertEquals("SAVED", names().get(names().size() - 1));

        // a new process: nothing in memory
        controller.destroy();
        // Clears the static registry entry so the new service has to read the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Choosing the file starts one load, and LOAD_CACHE queues a second; each is run by its
        // own handle call.
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class);
        command("LOAD_CACHE", null, null);
        handle(AudioCacheLoader.class);
        assertEquals("LOADED", names().get(names().size() - 1));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws IOException {
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class);
        // QUEUED is set in memory only and must survive the merge.
        service.setStatus("shared", CacheItem.CacheState.QUEUED);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setDownloaded("own", true);
        // A separate cache file as a screen would write it, holding one downloaded entry.
        own.save(app, "Audio317172_cache.dat");

        service.requestMerge("Audio317172_cache.dat");
        handle(AudioCacheLoader.class);
        assertEquals("LOADED", names().get(names().size() - 1));
        assertTrue(service.isCached("own"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("shared").state);
        // After the merge, the entry from the screen file is cached, the in-memory state is kept,
        // and the screen file is deleted.
        assertFalse(app.getFileStreamPath("Audio317172_cache.dat").exists());
    }

    @Test
    public void updaterMarksDownloadInTheCacheFileItWasStartedFor() throws IOException {
        String uri = base + "/song.mp3";
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class);
        command("DOWNLOAD", uri, null);
        // Switching files while the download is pending starts a save of the old file and a load
        // of the new one before the downloader runs.
        service.setCurrentFile("other_cache.dat");
        handle(AudioCacheSaver.class);
        handle(AudioCacheLoader.class);
        handle(FileDownloader.class);
        handle(AudioCacheUpdater.class);

        assertEquals(uri, last().getStringExtra(P + "extra.FROM_URI"));
        assertEquals("DOWNLOADED", names().get(names().size() - 1));
        // The updater writes the result into audio_cache.dat, where the download began. The
        // now-current other_cache.dat does not track the uri, while the saved file has it cached
        // with the full bytes.
        assertFalse(service.isTracked(uri));
        AudioCacheMap saved = new AudioCacheMap(null);
        // A fresh CancelFlag that is never set, so the load runs to the end.
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
    }
}
