/*
 * Robolectric tests that open the Audio339966 screen with an intent, work its buttons, rows, menus
 * and seek bar, and check both the views and the state of the bound AudioService. setUp gives
 * every track a fixed length for the shadow player and runs AsyncTask work on the calling thread.
 * It also creates and binds the service, then starts a local HTTP server with a Shoutcast-style
 * status page and an RSS feed. Tests steer that server through statusPage and count feed fetches
 * in feedReads. tearDown stops the server, restores the default ProxySelector, tears down the
 * screen and then the service, and drains the main looper so one test leaves nothing pending for
 * the next.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

/** Tests of the Audio339966 screen, run through the screen and the services it starts. */
public class Audio339966Test extends ScreenTestBase<Audio339966> {
    private String base;
    /**
     * HTTP status the status page answers with, while its body stays the same. It is volatile
     * because the server's handler thread reads it while the test thread sets it to 404.
     */
    private volatile int statusPage = 200;
    /**
     * Counts fetches of /feed.xml. The pre-increment in the handler makes the first fetch title
     * its item "Episode 1" and the second "Episode 2", so a title shows how often the feed was
     * read.
     */
    private int feedReads;

    /**
     * Hands ScreenTestBase the screen class and the playlist manager class it works with.
     */
    public Audio339966Test() {
        super(Audio339966.class, Audio339966_PlaylistManager.class);
    }

    @Before
    public void setUp() throws Exception {
        // Every track lasts 2.5 s for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // With AsyncTask work run inline, status-page and feed fetches finish inside the call that
        // starts them, so the asserts that follow see the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is created here, before any screen opens, so giveServiceListWithStream can
        // hand it a playlist that the screen then takes when it binds.
        service = Robolectric.buildService(AudioService.class).create().get();
        bindServices();
        // Port 0 lets the OS choose a free port, which is read back below to build base; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A Shoutcast server's status page: current, status, peak, max, unique, bitrate, title
        server.createContext("/7.html", ex -> {
            byte[] body = "<html><body>5,1,10,100,4,128,On Air</body></html>".getBytes();
            // Only the status varies; with 404 the screen gets an error answer and shows a toast
            // instead of figures.
            ex.sendResponseHeaders(statusPage, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/feed.xml", ex -> {
            // ++feedReads runs before the title is built, so the count is already raised for the
            // reply that carries it.
            byte[] body = ("<rss><channel><item><title>Episode " + ++feedReads + "</title>"
                    + "<enclosure url=\"http://127.0.0.1:9/e1.ogg\"/></item></channel></rss>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
        // ProxySelector.setDefault is process-wide, so the selector saved in proxySelector is put
        // back before the next test runs.
        ProxySelector.setDefault(proxySelector);
        // The screen is paused, stopped and destroyed before the service is, in the same order as
        // on a device.
        controller.pause().stop().destroy();
        service.onDestroy();
        releaseCache();
        // Runs whatever the destroy calls posted to the main looper so that no callback reaches
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service holds the screen's list with a live stream added; the screen takes it on binding. */
    private void giveServiceListWithStream() {
        // storageKey and id tie the list to the screen's own playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio339966/playlist_798230_633959_339966";
        expander.id = Audio339966.class.getName();
        // The three bundled tracks from the four resource arrays come first and "Live" is added
        // after them. The stream therefore sits at position 3, which the tests reach as
        // trackMenu(3, ...).
        service.setPlaylist(expander.withResources(app, R.array.Audio339966_track_files,
                R.array.Audio339966_track_titles, R.array.Audio339966_track_descriptions,
                R.array.Audio339966_track_types).expand(new String[] {base + "/live"},
                new String[] {"Live"}, new String[] {"A stream"}, new String[] {"stream"}).build());
    }

    /** Picks a track-menu entry: the group is the action, the item id the track. */
    private void trackMenu(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // run(0) lets what the selection posted finish before the caller asserts on dialogs or
        // toasts.
        run(0);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null; 480x800 gives room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String dialogText(int id) {
        // Reads the most recently shown dialog, so it must be called right after the dialog it
        // means has appeared.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistListedAndNoTrack() {
        open(new Intent());
        RecyclerView list = list();
        // Three rows come from the bundled arrays, and position 1 is "Second Tone".
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Second Tone", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Before any track is chosen, both the current and total time read 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(screen.getString(R.string.Audio339966_activity_title), screen.getTitle().toString());
    }

    @Test
    public void playsByButtonAndRowPausesStepsSeeksAndStops() {
        open(new Intent());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
        // 2500 ms cut down to whole seconds is 2, shown as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        // After run(1000) one second of the 2.5 s track has passed, and the current time reads
        // 0:01.
        run(1000);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A row tap starts playing that row even while paused, here position 2, "Third Tone".
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        run(0);
        assertTrue(service.isPlaying());
        assertEquals("Third Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Third Tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the 2000 in the progress value is passed on as a seek to 2000 ms
        // and then shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run(0);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchByButtonAndMenuAndAreKept() {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each repeat press moves to the next mode: the first repeats the current song, the second
        // repeats all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Turning shuffle off is stored as "SEQUENTIAL" under PLAYLIST_MODE in the preferences
        // named after AudioActivity.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(
                "com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        option(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        // The screen is opened again on the same service, and the single-track repeat set through
        // the menu is still in force.
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfABundledTrackAndOfALiveStream() {
        giveServiceListWithStream();
        open(new Intent());
        // Group 6 is the info action, and item 1 is "Second Tone". A bundled track has its title
        // and description shown and its artist line hidden.
        trackMenu(1, 6);
        assertEquals("Second Tone", dialogText(R.id.title_text));
        assertEquals("A middle tone, 440 Hz.", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        trackMenu(3, 6);
        // Title of the stream entry, a blank line, then the last field of the status page body,
        // "On Air".
        assertEquals("Live\n\nOn Air", dialogText(R.id.title_text));
        String figures = dialogText(R.id.shoutcast_text);
        // From the body "5,1,10,100,4,128,On Air": status 1 reads as Online, current listeners 5
        // with 4 unique, peak 10, and bitrate 128 kbit/s.
        assertTrue(figures, figures.startsWith("Online\nListeners: 5 (4 unique)\nPeak listeners: 10"));
        assertTrue(figures, figures.endsWith("Bitrate: 128 kbit/s"));
        // No figures to be had: the progress dialog closes with a message.
        ShadowDialog.getLatestDialog().dismiss();
        // With a 404 the status fetch fails. The screen then shows the unable-to-get toast and
        // clears gettingTrackItem to null.
        statusPage = 404;
        trackMenu(3, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen.gettingTrackItem);
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings op denied, so setting a sound first leads to the
        // permission request dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        giveServiceListWithStream();
        open(new Intent());
        trackMenu(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the op now allowed and RESULT_OK delivered, the screen goes on to the next step and
        // asks for WRITE_EXTERNAL_STORAGE.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with a granted result finishes the second permission step.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run(0);
        // Tracks 0, 1 and 2 go through groups 1, 2 and 3; the three default sound URIs must then
        // all be set, and ringtone must differ from notification and notification from alarm.
        trackMenu(1, 2);
        trackMenu(2, 3);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(ringtone);
        assertNotNull(notification);
        assertNotNull(alarm);
        assertFalse(ringtone.equals(notification) || notification.equals(alarm));
        // A live stream cannot be a sound.
        trackMenu(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refused alarm request leaves the alarm URI set for track 2 as it was.
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheTrackMenuAndTheOptionsMenu() {
        open(new Intent());
        // A long press on a row raises the track menu: info, ringtone, notification, alarm, share, play.
        list().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Six entries, with share at index 4.
        assertEquals(6, entries.getCount());
        assertEquals(screen.getString(R.string.audio_context_menu_share), entries.getItemAtPosition(4).toString());
        shadowOf(entries).performItemClick(4);
        run(0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is "Listening to " plus the title of the row that was long-pressed, here
        // position 1.
        assertEquals("Listening to Second Tone", send.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        option(R.id.share);
        // The options-menu share uses the track now playing, which is the first after play.
        assertEquals("Listening to First Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysItAndTheNotificationReopensTheScreen() {
        // AutoPlayTrack 2 starts the third track as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Third Tone", text(R.id.track_title));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent is read back and must point at Audio339966.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio339966.class.getName(), reopen.getComponent().getClassName());
        controller.pause().stop().destroy();
        open(reopen);
        assertEquals("Third Tone", text(R.id.track_title));
        // Reopened through that intent, the screen shows the playing track with the pause button
        // visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenuAndGotoCurrentTrackShowsItsToast() {
        open(new Intent());
        click(R.id.play);
        option(R.id.stop);
        assertTrue(service.isStopped());
        // After a stop the title is empty, whereas a freshly opened screen shows the no_track
        // string.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        option(R.id.goto_current_track);
        // With nothing current, going to the current track gives only a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void theManagerExpandsSavesLoadsWithinTheMaxAgeAndRefreshReExpands() {
        // The test arrays hold a bundled track and a feed at 127.0.0.1:9, routed to the local server.
        routeFeedPortToServer(server);
        // No saved playlist: LOAD finds none, the screen asks for EXPAND, which saves the result.
        open(new Intent());
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // Two rows: the bundled track and the single feed item.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Episode 1", adapter.getItem(1).title);
        // Expanding saved the list as Audio339966_playlist.json in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "Audio339966_playlist.json").exists());
        controller.pause().stop().destroy();
        // Within its max age the saved playlist is loaded, not expanded again.
        open(new Intent());
        adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals("Episode 1", adapter.getItem(1).title);
        // feedReads is still 1, so the second open loaded the saved list without fetching the
        // feed.
        assertEquals(1, feedReads);
        // Refresh expands again, with the spinner in place of the item until it is done.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Until run(0) lets the expand run, the refresh item carries an action view in place of
        // its icon.
        assertNotNull(refresh.getActionView());
        run(0);
        assertEquals(null, refresh.getActionView());
        // The adapter taken before the refresh now shows the second fetch, so the list was updated
        // in that same adapter.
        assertEquals("Episode 2", adapter.getItem(1).title);
    }
}
