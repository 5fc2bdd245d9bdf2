/*
 * Drives AudioService under Robolectric without a real player or network. A local HTTP server
 * serves a small ogg body, and ShadowMediaPlayer is given fixed timings: 2.5 s for any source, and
 * 4 s with a 100 ms preparation delay for the remote URL. A local broadcast receiver records every
 * state, track, text, position and error intent the service sends. setUp builds a four-track
 * playlist: the screen's resource arrays supply tracks 0 to 2, and one remote track is appended at
 * index 3. Each test sets the playlist, sends start commands, and advances the main looper so
 * timers, preparation and completion callbacks run before its assertions.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Serves as both the playlist id and the class name the notification's content intent must
     * target.
     */
    private static final String SCREEN = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects intents in arrival order for the whole test; lastState and received both scan it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String remoteUri;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies 200 with 1024 zero bytes typed audio/ogg; the shadow player takes its duration
        // from MediaInfo, not from this body.
        server.createContext("/remote.ogg", exchange -> {
            byte[] body = new byte[1024];
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        remoteUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
        // Bundled tracks reach the player as asset file descriptors: every source lasts 2.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // Gives the remote URI its own timing: 4000 ms long with a 100 ms preparation delay, so it
        // stays Preparing until idle(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remoteUri), new ShadowMediaPlayer.MediaInfo(4000, 100));

        // One filter covers all five service actions; registering through LocalBroadcastManager
        // sees only broadcasts sent through that manager.
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(AudioService.TRACK_CHANGED);
        filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.POSITION_CHANGED);
        filter.addAction(AudioService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Sets id to SCREEN so the notification target can be checked against it.
        expander.storageKey = "Audio317162/playlist_798230_633959_317162";
        expander.id = SCREEN;
        // Reads the four parallel arrays (files, titles, descriptions, types), then appends the
        // remote track typed "file" with title "Remote".
        playlist = expander.withResources(app, R.array.Audio317162_track_files, R.array.Audio317162_track_titles,
                R.array.Audio317162_track_descriptions, R.array.Audio317162_track_types)
                .expand(new String[] {remoteUri}, new String[] {"Remote"}, new String[] {""}, new String[] {"file"})
                .build();
        // create() runs only onCreate; commands arrive later through direct onStartCommand calls
        // in send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops at once, releasing the port before the next test's setUp.
        server.stop(0);
    }

    /**
     * An index of -1 leaves out the track index extra; startId 1 is arbitrary, and idle(0) runs
     * the work the command posted.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by millis, running every task due by then, including
     * completion at a track's duration.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns EXTRA_STATE of the latest STATE_CHANGED broadcast, or null if none arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    /**
     * With extra null any broadcast of the action matches; otherwise value.equals is called, so
     * value must be non-null then.
     */
    private boolean received(String action, String extra, Object value) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getExtras().get(extra)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStopsWithItsBroadcasts() {
        service.setPlaylist(playlist);
        // Bundled tracks have no preparation delay, so idle(0) is enough to reach Playing.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertTrue(received(AudioService.TRACK_CHANGED, null, null));
        assertTrue(received(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT, "First Tone"));
        // 2500 comes from the media info provider set in setUp.
        assertEquals(2500, service.getDuration());
        // The notification reopens the screen that owns the playlist.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // One second of playback gives the service time to send position updates.
        idle(1000);
        assertTrue(received(AudioService.POSITION_CHANGED, null, null));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int pausedAt = service.getCurrentPosition();
        idle(1000);
        // A second of idling while paused must not move the position.
        assertEquals(pausedAt, service.getCurrentPosition());
        // Plays index 0 again, the track already loaded, before seeking to 2000 ms.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        service.seekTo(2000);
        idle(0);
        assertEquals(2000, service.getCurrentPosition());

        // Next from index 0 reaches index 1 ("Second Tone"); previous then returns to index 0.
        send(service.getNextAction(), -1);
        assertEquals("Second Tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stop the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aRemoteFileStreamsFromItsUrl() {
        service.setPlaylist(playlist);
        // Index 3 is the appended remote track, so its 100 ms delay leaves the state at Preparing
        // first.
        send(service.getPlayAction(), 3);
        assertEquals("Preparing", lastState());
        idle(100);
        assertEquals("Playing", lastState());
        assertTrue(service.isStreaming());
        assertEquals(4000, service.getDuration());

        // A track that cannot be played is reported and skipped.
        AudioItem broken = playlist.getItem(1);
        // Retargets item 1 to a URI the shadow player throws for; the error quotes its title and
        // playback moves on to item 2.
        broken.source = AudioItem.Source.FILE;
        broken.uri = remoteUri + "?broken";
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("no such track"));
        send(service.getPlayAction(), 1);
        assertTrue(received(AudioService.ERROR, AudioService.EXTRA_ERROR_MESSAGE, "Unable to play \"Second Tone\""));
        assertEquals("Third Tone", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesChooseTheNext() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Track 1 lasts 2500 ms, so 2600 ms passes its end; with repeat off, completion advances
        // to index 2.
        idle(2600);
        assertEquals("off: the next track follows", 2, playlist.getCurrentIndex());

        // Index 2 started about 2500 ms in, so another 2600 ms passes its end; ONE_TRACK replays
        // it.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(2600);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The remote track needs 100 ms of preparation plus 4000 ms of play, so 4200 ms covers its
        // end and ALL_TRACKS wraps to index 0.
        send(service.getPlayAction(), 3);
        idle(4200);
        assertEquals("all: back to the first", 0, playlist.getCurrentIndex());

        // Sets the shuffle field on the playlist directly; after track 3 the list still wraps to
        // index 0 with four tracks.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 3);
        idle(4200);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(4, playlist.size());
        assertTrue(service.isPlaying());

        // With repeat OFF, the end of the last track ends playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        idle(4200);
        assertEquals("off: the last track ends playback", "Stopped", lastState());
    }

    @Test
    public void theAutoplayIntentLoadsItsPlaylistThroughTheManagerThenPlays() throws Exception {
        // Writes the file the manager will read in this test.
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio317162_playlist.json");
        // No playlist is set on the service here; the intent names the playlist, the manager's
        // prefix and a PendingIntent that starts the manager's load.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio317162_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                        Audio317162_PlaylistManager.createLoadIntent(app, "Audio317162_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // The service fires the PendingIntent, and Robolectric records the started service instead
        // of running it.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio317162_PlaylistManager.class.getName(), load.getComponent().getClassName());

        // Runs the load on the test thread; idle(0) delivers its result, and the service then
        // plays index 2.
        Audio317162_PlaylistManager manager = Robolectric.buildService(Audio317162_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        idle(0);
        assertEquals("Playing", lastState());
        assertEquals("Third Tone", service.getNowPlayingText());
        assertTrue(playlist.isSamePlaylist(service.getCurrentPlaylist()));
    }
}
