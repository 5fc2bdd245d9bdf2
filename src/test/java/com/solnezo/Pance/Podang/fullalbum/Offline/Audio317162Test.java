/*
 * Drives the Audio317162 screen under Robolectric against a real AudioService, covering its list,
 * transport buttons, modes, track info, sound setting, sharing, playlist manager and auto-play.
 * setUp creates the service and binds it before any test opens the screen; tearDown destroys the
 * screen, then the service, releases the cache, puts back the default ProxySelector and stops any
 * local server a test started. Local HttpServer instances stand in for live stream status pages
 * and the podcast feed, and background lookups are awaited by idling the main looper in a loop.
 * Track menu entries are picked by group: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ProxySelector;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Tests of the Audio317162 screen, run through the screen and the services it starts. */
public class Audio317162Test extends ScreenTestBase<Audio317162> {
    /**
     * Kept so tearDown can destroy the service that setUp created.
     */
    private ServiceController<AudioService> serviceController;
    /**
     * Counts status page requests; volatile because the HttpServer handler thread writes it while
     * the test thread reads it.
     */
    private volatile int statusReads;

    public Audio317162Test() {
        super(Audio317162.class, Audio317162_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // Storage reads as mounted for every test in this class.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track lasts 2.5 s for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        // Stored in service before bindServices is called; this is the instance every test asserts
        // on.
        service = serviceController.get();
        bindServices();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: the screen lets go of its receivers.
        if (controller != null) {
            // The screen is torn down before the service it is bound to.
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
        releaseCache();
        // Puts back the default ProxySelector, which routeFeedPortToServer may have replaced in
        // the feed test.
        ProxySelector.setDefault(proxySelector);
        // server stays null unless a test started one.
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    protected Audio317162 open(Intent intent) {
        // Every open targets Audio317162, whatever component the caller's intent named.
        return super.open(intent.setClass(app, Audio317162.class));
    }

    /** Runs the main looper until the background lookup has shown a dialog of the screen. */
    private Dialog awaitDialog(Class<?> type) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s, because the lookup runs off
        // the main thread and only its result is posted back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog of another type, such as the progress dialog shown first, or one already
            // dismissed, does not count.
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail, so the screen asks first; MODE_ALLOWED
        // lets it go straight on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // RecyclerView binds its rows only once laid out; without this
        // findViewHolderForAdapterPosition returns null. 480 by 800 leaves room for all the rows.
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Picks the entry of the given group from the row's own context menu. */
    private void trackMenu(int position, int group) {
        // A fresh builder collects whatever entries the row adds in its own context-menu callback.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry of the group wins; the item id is not checked.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run(0);
                return;
            }
        }
        // Reached only when the row offered no entry of that group.
        throw new AssertionError("no entry of group " + group);
    }

    /** The service already holds this screen's playlist with one live stream on a local server. */
    private void holdLiveStream(String status) throws Exception {
        // Port 0 takes a free port, which is read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the status page is served: StreamMetadataTask asks for /7.html on the stream's host
        // and port, whatever the stream's own path, here /live.
        server.createContext("/7.html", exchange -> {
            statusReads++;
            byte[] body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio317162.class.getName();
        // One stream only, so row 0 is the stream, titled Live Radio with the description On the
        // air.
        service.setPlaylist(expander.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[] {"Live Radio"}, new String[] {"On the air"}, new String[] {"stream"}).build());
    }

    @Test
    public void opensWithItsPlaylistListedAndNoTrack() {
        open(new Intent());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Three bundled tracks in the test build.
        assertEquals(3, adapter.getItemCount());
        assertEquals("First Tone", adapter.getItem(0).title);
        assertEquals("Third Tone", ((TextView) row(2).itemView.findViewById(R.id.row_title)).getText().toString());
        // With no track the title shows the no_track text, the time reads 0:00 and the seek bar is
        // disabled.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playsByButtonAndRowTapPausesStepsSeeksAndStops() {
        open(new Intent());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
        // One second into the 2.5 s track reads 0:01.
        run(1000);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Tone", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run(0);
        // 2000 ms shows as 0:02 (2000 / 1000 = 2 s).
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        row(2).itemView.performClick();
        run(0);
        assertTrue(service.isPlaying());
        assertEquals("Third Tone", text(R.id.track_title));
        // The 2.5 s length truncates to 2 whole seconds, so the total reads 0:02.
        assertEquals("0:02", text(R.id.time_total));
        // Repeat is off: the last track's end stops the player.
        run(3000);
        // 3 s is past the 2.5 s end of the last track.
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatSwitchModesWithToastsKeptInPreferences() {
        open(new Intent());
        click(R.id.play);
        // The indicator switches shuffle on and toasts.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // One track repeats: its end starts it again.
        String playing = service.getNowPlayingText();
        // 3 s passes the 2.5 s end, so the one track has ended and started again.
        run(3000);
        assertTrue(service.isPlaying());
        assertEquals(playing, service.getNowPlayingText());

        // Options set a mode directly rather than stepping through them as the indicators do.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The mode is stored by its enum name under REPEAT_MODE in the AudioActivity preferences
        // file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        open(new Intent());
        // Row 1, group 6: info for the second bundled track.
        trackMenu(1, 6);
        // A progress dialog shows first, while the tags are read in the background.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
        assertEquals("Second Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A middle tone, 440 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastFigures() throws Exception {
        // By the assertions below, this page must give 12 listeners with 9 unique and a 128 kbit/s
        // bitrate in the dialog.
        holdLiveStream("12,1,30,100,9,128,Song On Air");
        open(new Intent());
        trackMenu(0, 6);
        Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
        // The song on air is added to the stream's title.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Song On Air"));
        String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfALiveStreamWithoutShoutcastFiguresShowsItsOwnTextAndIsNotFetchedAgain() throws Exception {
        holdLiveStream("Not a Shoutcast server");
        open(new Intent());
        // Asked twice, to show the second answer comes without a second fetch.
        for (int ask = 0; ask < 2; ask++) {
            trackMenu(0, 6);
            Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
            assertEquals("Live Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // A page that does not parse hides the figures and leaves the playlist's own title and
            // description.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("On the air", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            info.dismiss();
        }
        // The failed lookup is remembered: the second ask does not fetch the status page again.
        assertEquals(1, statusReads);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() {
        open(new Intent());
        // Without the write-settings grant the screen asks, then opens the system page.
        allowWriteSettings(false);
        // Row 0, group 2: notification sound; with the grant denied the screen shows its ask
        // dialog first.
        trackMenu(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        run(0);
        // Accepting the ask opens the system page for the write-settings grant.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        allowWriteSettings(true);
        // With both grants in place each sound is set without further steps.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Nothing is set beforehand, so a non-null value afterwards proves the entry set it.
            assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, type));
            // Group 1 is the ringtone, 2 the notification sound, 3 the alarm sound.
            trackMenu(0, type == RingtoneManager.TYPE_RINGTONE ? 1 : type == RingtoneManager.TYPE_NOTIFICATION ? 2 : 3);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        // The page content does not matter here; row 0 only needs to be a stream.
        holdLiveStream("0,0,0,0,0,0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());
        // Group 3, the alarm, on the stream is refused with a toast naming the alarm sound.
        trackMenu(0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheTrackMenuAndTheOptionsMenu() {
        open(new Intent());
        // Row 2, group 4: the share names that row's track even with nothing playing.
        trackMenu(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Third Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        // The options menu share names the playing track instead.
        option(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "First Tone"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void theManagerExpandsTheFeedSavesLoadsWithinTheMaxAgeAndRefreshReExpands() throws Exception {
        // The test arrays hold a bundled track and a feed at 127.0.0.1:9, which is routed to a local server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-element array so the handler lambda can change the count.
        int[] feedReads = {0};
        server.createContext("/feed.xml", exchange -> {
            feedReads[0]++;
            // Each fetch serves the next episode number: Episode 1 after one fetch, Episode 2
            // after two.
            byte[] body = ("<rss><channel><item><title>Episode " + feedReads[0] + "</title>"
                    + "<enclosure url=\"http://127.0.0.1:9/e1.ogg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        routeFeedPortToServer(server);

        // No saved playlist: LOAD finds none, the screen asks for EXPAND, which saves the result.
        open(new Intent());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The bundled track plus the single feed episode.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Episode 1", adapter.getItem(1).title);
        assertTrue(new File(app.getFilesDir(), "Audio317162_playlist.json").exists());
        // Closed so the next open starts a fresh screen.
        controller.pause().stop().destroy();

        // Within its max age the saved playlist is loaded, not expanded again.
        open(new Intent());
        adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Episode 1", adapter.getItem(1).title);
        // Still one fetch: the second open read the saved file.
        assertEquals(1, feedReads[0]);

        // Refresh expands again, with the spinner in place of the item until it is done.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Checked before run(0), while the expansion has not yet finished.
        assertNotNull(refresh.getActionView());
        run(0);
        // run(0) lets the expansion finish, which removes the spinner.
        assertEquals(null, refresh.getActionView());
        // The same adapter is updated in place with the second fetch.
        assertEquals("Episode 2", adapter.getItem(1).title);
    }

    @Test
    public void autoPlayTrackPlaysThatTrackAndTheNotificationReopensTheScreen() {
        // AutoPlayTrack is a zero-based row, so 1 is the second track.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
        // The service's foreground notification opens the screen again through its content intent.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio317162.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void optionsStopStopsAndGotoCurrentTrackToasts() {
        open(new Intent());
        click(R.id.play);
        option(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title that was showing, and the time.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        option(R.id.goto_current_track);
        // With no track, going to the current track only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
