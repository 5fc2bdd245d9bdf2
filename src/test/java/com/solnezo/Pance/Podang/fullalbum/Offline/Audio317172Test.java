/*
 * Drives the Audio317172 screen under Robolectric, standing in for the system by handing each
 * service intent the screen starts to the matching service by hand. Each test opens the screen,
 * acts through clicks, options items or context items, then calls deliver so AudioService, the
 * playlist manager and SetRingtoneService run on the test thread before the assertions. Local
 * HttpServer instances stand in for stream status pages and the podcast feed, and await polls the
 * main looper while background lookups finish. Track menu items carry the action as their group (1
 * ringtone, 2 notification, 3 alarm, 6 info) and the row position as their id.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Tests of the Audio317172 screen, each run through the screen, its intents and AudioService. */
public class Audio317172Test extends ScreenTestBase<Audio317172> {
    /**
     * The same preferences name that Audio317162Test reads, where the repeat and shuffle modes are
     * stored.
     */
    private static final String PREFS = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity";

    /**
     * Intents for services that deliver does not run are collected here instead of being dropped.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    public Audio317172Test() {
        super(Audio317172.class, Audio317172_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // Every track lasts 4 s for the shadow player, so totals read 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Created before bindServices, which is given this instance; no controller is kept for it.
        service = Robolectric.setupService(AudioService.class);
        bindServices();
    }

    /** The screen lets go of the app-wide LocalBroadcastManager and of the service, as when it closes. */
    @After
    public void tearDown() {
        // controller is null when a test failed before opening the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        releaseCache();
        // Clears the file descriptor transform the bundled-track test installs, so later tests get
        // the default DataSource mapping.
        DataSource.reset();
    }

    @Override
    protected Audio317172 open(Intent intent) {
        // setup() takes the screen through create, start, resume and visible; the idle afterwards
        // runs whatever those steps posted.
        controller = Robolectric.buildActivity(Audio317172.class, intent).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the services the intents the screen started, as the system would. */
    private void deliver() {
        Intent intent;
        // Polls again after each intent, since handling one can start others, and stops only when
        // none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                // Called directly with flags 0 and start id 1, as the system would after
                // startService.
                service.onStartCommand(intent, 0, 1);
            } else if (Audio317172_PlaylistManager.class.getName().equals(name)) {
                // A fresh manager per intent, run on the test thread rather than a worker, so its
                // result is posted before the next step.
                Robolectric.buildService(Audio317172_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (SetRingtoneService.class.getName().equals(name)) {
                final SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
                // The inserted media row gets id 1, and writing to that row's URI goes to an
                // in-memory stream, so the copy can succeed without a real media store.
                shadowOf(ringtones.getContentResolver()).setNextDatabaseIdForInserts(1);
                shadowOf(ringtones.getContentResolver()).registerOutputStream(
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
                ringtones.onHandleIntent(intent);
            } else {
                otherServices.add(intent);
            }
            // Idling after each intent lets the screen receive that service's broadcasts before
            // the next intent runs.
            idle();
        }
    }

    @Override
    protected void click(int id) {
        screen.findViewById(id).performClick();
        // Services the button started run before the caller asserts.
        deliver();
    }

    private void menu(int id) {
        // A bare RoboMenuItem carrying only the id stands in for the options entry.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        deliver();
    }

    private boolean trackMenu(int group, int position) {
        // The row position is the item id and the action its group, the reverse argument order of
        // Audio317162Test's helper; the return says whether the screen handled it.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        final boolean handled = screen.onContextItemSelected(item);
        idle();
        return handled;
    }

    private View row(int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 checks 20 ms apart, about 5 s, idling the main looper between them; the
        // final assertTrue fails the test if time ran out.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensWithItsPlaylistListedAndNoTrack() {
        open(new Intent());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is the detaching RecyclerView subclass.
        assertTrue(list instanceof DetachingRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("First Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A high tone, 550 Hz.", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // The screen's own title, not the app's name.
        assertEquals("Full Album 2", screen.getTitle().toString());
        assertTrue(screen.getSupportActionBar().isShowing());
    }

    @Test
    public void playPauseStopPreviousNextAndSeekWithTitleAndTimeFollowing() {
        open(new Intent());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
        // 4000 ms reads as 0:04.
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 2.1 s of looper time: 2100 / 1000 truncates to 2, so 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A row tap plays that row's track once deliver has run the service.
        row(2).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Third Tone", text(R.id.track_title));
        // The playing row is marked activated.
        assertTrue(row(2).isActivated());

        click(R.id.prev);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Third Tone", text(R.id.track_title));

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A 3000 ms seek, shown as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stop clears the title to empty, not to the No track text shown at open.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptAndFollowedByTheService() {
        open(new Intent());
        // The mode buttons work with nothing playing.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each press steps the repeat mode: one track, then all tracks, then off, toasting each.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Options set a mode directly rather than stepping through them.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both modes are stored by enum name, under REPEAT_MODE and PLAYLIST_MODE.
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    private AlertDialog awaitTrackInfo() throws InterruptedException {
        // Waits until an AlertDialog is showing, as the lookup finishes in the background.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // null stands for a hidden field, so assertNull checks that a tag or the figures are
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Every file descriptor maps to the key bundled track, so the tags added below are found
        // whichever descriptor the screen opens the bundled file with.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        final DataSource bundled = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(new Intent());

        // Group 6, id 0: info for the first bundled track, which the screen handles.
        assertTrue(trackMenu(6, 0));
        final AlertDialog info = awaitTrackInfo();
        assertEquals("First Tone", text(info, R.id.title_text));
        assertEquals("The Testers", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // The file has no album tag, so its line is hidden; a bundled track shows no Shoutcast
        // figures either.
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A low tone, 330 Hz.", text(info, R.id.description_text));
    }

    /**
     * Answers every path with the given status and page, so the /7.html request reaches it
     * whatever the stream URL's path.
     */
    private static HttpServer serve(int status, String page) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The manager loads a saved playlist with two live streams, as the screen gets it. */
    private void loadPlaylistWithStreams(String onAir, String offAir) throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio317172/playlist_798230_633959_317172";
        expander.id = Audio317172.class.getName();
        // The screen's three bundled tracks come first, so the two streams land at rows 3 and 4.
        final Playlist playlist = expander.withResources(app, R.array.Audio317172_track_files,
                R.array.Audio317172_track_titles, R.array.Audio317172_track_descriptions, R.array.Audio317172_track_types)
                .expand(new String[]{onAir, offAir}, new String[]{"Radio", "Quiet Radio"},
                        new String[]{"A live stream", ""}, new String[]{"stream", "stream"})
                .build();
        // Written under the screen's file name, then the manager is asked to load it.
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio317172_playlist.json");
        screen.startService(Audio317172_PlaylistManager.createLoadIntent(screen, "Audio317172_playlist.json"));
        deliver();
        // Three bundled tracks plus the two streams.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastFiguresOrClosesWhenNoneCanBeHad() throws Exception {
        // The on-air page parses; the off-air server answers 404 to every request.
        final HttpServer onAir = serve(200, "<html><body>12,1,40,100,9,128,Song On Air</body></html>");
        final HttpServer offAir = serve(404, "<html><body>Not found</body></html>");
        try {
            open(new Intent());
            // StreamMetadataTask keeps only the scheme and host:port, so the ;stream.mp3 path does
            // not change which status page is read.
            loadPlaylistWithStreams("http://127.0.0.1:" + onAir.getAddress().getPort() + "/stream",
                    "http://127.0.0.1:" + offAir.getAddress().getPort() + "/;stream.mp3");

            // Row 3 is the on-air stream.
            trackMenu(6, 3);
            final AlertDialog info = awaitTrackInfo();
            // Line separators are normalised so the check holds on any platform; the title is the
            // stream's name, a blank line, then the song.
            assertEquals("Radio\n\nSong On Air", text(info, R.id.title_text).replace(System.lineSeparator(), "\n"));
            // Comparing with the page: 12 listeners with 9 unique, a peak of 40, a maximum of 100
            // and 128 kbit/s, each on its own line after Online.
            assertEquals("Online|Listeners: 12 (9 unique)|Peak listeners: 40|Maximum listeners: 100|Bitrate: 128 kbit/s",
                    text(info, R.id.shoutcast_text).replace(System.lineSeparator(), "|"));
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
            screen.removeDialog(2);
            idle();

            // Row 4 is the off-air stream: the 404 makes the lookup fail with an HTTP error, which
            // toasts and opens no dialog.
            trackMenu(6, 4);
            await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // Dialog 3 was never created for the failed lookup.
            assertNull(shadowOf(screen).getDialogById(3));
            // A stream whose figures could not be had shows its own info without asking again.
            trackMenu(6, 4);
            final AlertDialog again = awaitTrackInfo();
            // Only the playlist's own title shows, with the figures hidden.
            assertEquals("Quiet Radio", text(again, R.id.title_text));
            assertNull(text(again, R.id.shoutcast_text));
        } finally {
            onAir.stop(0);
            offAir.stop(0);
        }
    }

    /**
     * MODE_ERRORED denies the write-settings grant and MODE_ALLOWED gives it.
     */
    private void writeSettings(int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissionStepsAndRefusesWhatCannotBeASound() throws Exception {
        open(new Intent());
        // The streams are only needed as rows; nothing here plays or reads them.
        loadPlaylistWithStreams("http://127.0.0.1:9/a", "http://127.0.0.1:9/b");
        // Mounted for the first steps; the last check removes it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);

        // Group 2, row 1: the notification sound for the second track, which needs both grants.
        assertTrue(trackMenu(2, 1));
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, the app needs to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the ask opens the system page for this package's write-settings grant.
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.solnezo.Pance.Podang.fullalbum.Offline", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from the settings page with the grant now on moves on to the storage
        // permission request, code 2.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests by itself, so the grant result is handed
        // over directly.
        screen.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // deliver runs SetRingtoneService, which sets the default notification sound.
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Row 3 is a live stream, so the alarm sound is refused.
        trackMenu(3, 3);
        assertEquals("Unable to set the alarm sound: a live stream cannot be a sound", ShadowToast.getTextOfLatestToast());
        // With no phone type the device cannot make calls, so a ringtone is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        trackMenu(1, 0);
        assertEquals("Unable to set a ringtone: this device cannot make calls", ShadowToast.getTextOfLatestToast());
        // With storage gone even a bundled track is refused as the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        trackMenu(2, 0);
        assertEquals("Unable to set the notification sound: no storage available", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // The share starts an ACTION_SEND activity; its text is returned.
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheTrackMenuAndTheOptionsMenu() {
        open(new Intent());
        // A long press on a row opens its track menu: info, ringtone, notification, alarm, share, play.
        assertTrue(row(2).performLongClick());
        idle();
        // The long-press menu is a framework AlertDialog whose list holds six entries.
        final ListView trackMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(6, trackMenu.getCount());
        // Position 4 is the share entry.
        trackMenu.performItemClick(null, 4, 4);
        idle();
        assertEquals("Listening to Third Tone", sharedText());
        menu(R.id.share);
        // With nothing playing, the shared text names the app rather than a track.
        assertEquals("Listening to Full Album Offline", sharedText());
        click(R.id.play);
        menu(R.id.share);
        assertEquals("Listening to First Tone", sharedText());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackAndTheNotificationReopensTheScreen() {
        // 1 picks the second row, counting from 0.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        // deliver runs the play intent the screen started.
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
        // The foreground notification's content intent opens this screen again.
        final Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio317172.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void theManagerExpandsTheFeedSavesLoadsWithinTheMaxAgeAndRefreshReExpands() throws Exception {
        // The test arrays hold a bundled track and a feed at 127.0.0.1:9, which is routed to a local server.
        final int[] feedReads = {0};
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Pre-increment: the first fetch serves Episode 1 and the second Episode 2.
            final byte[] body = ("<rss><channel><item><title>Episode " + ++feedReads[0] + "</title>"
                    + "<enclosure url=\"http://127.0.0.1:9/e1.ogg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Saved so the finally block can put it back after the routing below.
        final ProxySelector proxies = ProxySelector.getDefault();
        routeFeedPortToServer(server);
        try {
            // No saved playlist: LOAD finds none, the screen asks for EXPAND, which saves the result.
            open(new Intent());
            // One deliver covers both manager intents, since its loop picks up the EXPAND started
            // while LOAD was handled.
            deliver();
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            assertEquals(2, adapter.getItemCount());
            assertEquals("Episode 1", adapter.getItem(1).title);
            // The service receives the expanded playlist as well as the screen.
            assertEquals("Episode 1", service.getCurrentPlaylist().getItem(1).title);
            assertTrue(new File(app.getFilesDir(), "Audio317172_playlist.json").exists());
            assertEquals(PlaylistStatus.SAVED, Audio317172_PlaylistManager.readStatus(screen));
            // Closed so the next open starts a fresh screen.
            controller.pause().stop().destroy();

            // Within its max age the saved playlist is loaded, not expanded again.
            open(new Intent());
            deliver();
            adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            assertEquals("Episode 1", adapter.getItem(1).title);
            // Still one fetch: the second open read the saved file.
            assertEquals(1, feedReads[0]);

            // Refresh expands again, with the spinner in place of the item until it is done.
            final MenuBuilder menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            final MenuItem refresh = menu.findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            // Checked before deliver runs the expansion.
            assertNotNull(refresh.getActionView());
            deliver();
            // Once the manager has run, the spinner is gone.
            assertNull(refresh.getActionView());
            assertEquals("Episode 2", adapter.getItem(1).title);
            assertEquals("Episode 2", service.getCurrentPlaylist().getItem(1).title);
            // The refreshed playlist is saved again.
            assertEquals(PlaylistStatus.SAVED, Audio317172_PlaylistManager.readStatus(screen));
        } finally {
            // Restored even when an assertion fails, so later tests get the usual ProxySelector.
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }
}
