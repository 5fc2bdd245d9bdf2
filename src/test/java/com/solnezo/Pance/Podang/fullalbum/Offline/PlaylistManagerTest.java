/*
 * Runs the same cases against three IntentService playlist managers. Each parameter row gives a
 * screen name, the manager class, its action prefix and its four resource array ids. Intents are
 * handled by calling onHandleIntent through reflection on a Robolectric-built instance, then the
 * main looper is idled so local broadcasts arrive. The received actions are flattened to a string
 * such as "PLAYLIST_NOT_LOADED(STALE)". Each manager's current playlist is read and set through
 * static methods reached by reflection, and its status is read from shared preferences named from
 * the prefix.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three playlist managers are near copies: each runs the same cases. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix across all three managers, unlike actions, which use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.";

    /**
     * "{0}" names each run after its screen string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio317162", Audio317162_PlaylistManager.class, Audio317162_PlaylistManager.getActionPrefix(),
                        new int[] {R.array.Audio317162_track_files, R.array.Audio317162_track_titles,
                                R.array.Audio317162_track_descriptions, R.array.Audio317162_track_types}},
                {"Audio317172", Audio317172_PlaylistManager.class, Audio317172_PlaylistManager.getActionPrefix(),
                        new int[] {R.array.Audio317172_track_files, R.array.Audio317172_track_titles,
                                R.array.Audio317172_track_descriptions, R.array.Audio317172_track_types}},
                {"Audio339966", Audio339966_PlaylistManager.class, Audio339966_PlaylistManager.getActionPrefix(),
                        new int[] {R.array.Audio339966_track_files, R.array.Audio339966_track_titles,
                                R.array.Audio339966_track_descriptions, R.array.Audio339966_track_types}}});
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final int[] arrays;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final String file;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, String prefix, int[] arrays) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.prefix = prefix;
        this.arrays = arrays;
        this.file = screen + "_playlist.json";
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Broadcast actions take the form prefix + "broadcast." + name; the DEFAULT category lets
        // broadcasts that carry it still match.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a fresh manager for each call and clears earlier broadcasts, so received reports only
     * this call's intents, handled in order on the test thread.
     */
    private IntentService run(Intent... intents) throws Exception {
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // onHandleIntent is protected, so it is looked up on IntentService and opened up.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        broadcasts.clear();
        for (Intent intent : intents) {
            handle.invoke(manager, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Builds an explicit manager intent that names this screen's file in the FILENAME extra.
     */
    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, managerClass).putExtra(EXTRA + "FILENAME", file);
    }

    private String received() {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so a broadcast ending in ".ERROR" with status
            // CANCELLED_LOADING becomes "ERROR(CANCELLED_LOADING)".
            names.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                names.append('(').append(intent.getStringExtra(EXTRA + "STATUS")).append(')');
            }
            names.append(' ');
        }
        return names.toString().trim();
    }

    private String status() {
        // The preferences name is the prefix without its final character.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Playlist current() throws Exception {
        Method get = managerClass.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        // A null receiver works because the method is static.
        return (Playlist) get.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method set = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Playlist expandAndSave() throws Exception {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        // screen.substring(5) drops the first five characters, so "Audio317162" gives "317162".
        shell.storageKey = screen + "/playlist_798230_633959_" + screen.substring(5);
        shell.id = "com.solnezo.Pance.Podang.fullalbum.Offline." + screen;
        // The empty shell becomes current before EXPAND fills it from the arrays;
        // SAVE_AFTER_EXPANDING adds the save, giving EXPANDED then SAVED.
        setCurrent(shell.build());
        run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return current();
    }

    @Test
    public void expandsFromTheScreensArraysSavesAndLoadsTheSamePlaylistBack() throws Exception {
        Playlist expanded = expandAndSave();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals("SAVED", status());
        // The arrays alone give three tracks, without the remote track AudioServiceTest appends.
        assertEquals(3, expanded.size());
        assertEquals("Second Tone", expanded.getItem(1).title);
        // The bundled track is in the assets under the playlist's folder.
        app.getAssets().open(expanded.folder + "/" + expanded.getItem(0).uri).close();

        run(action("SAVE"));
        assertEquals("PLAYLIST_SAVED", received());

        // A file saved moments ago is within a 60000 ms maximum age, so it counts as fresh.
        run(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_LOADED", received());
        assertEquals("FRESH", status());
        Playlist loaded = current();
        // Loading creates a new object that matches the saved one in identity and content.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.isSameContent(expanded));
        assertEquals(expanded.folder, loaded.folder);

        // Expanded again while the service plays this list: the new list shows it playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Keeps the controller so the service can be destroyed at the end.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        service.get().setPlaylist(loaded);
        service.get().onStartCommand(new Intent(AudioService.ACTION_PLAY), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // expandAndSave replaces the current playlist, and the new one carries the Playing player
        // state.
        assertEquals(AudioService.PlayerState.Playing, expandAndSave().playerState);
        service.destroy();
    }

    @Test
    public void anOldPlaylistIsStaleAndAMissingOneNotFound() throws Exception {
        expandAndSave();
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days (2 × 86400000 ms); a LOAD without a max age
        // extra then reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        run(action("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED(STALE)", received());
        // A max age of 0 loads a file of any age.
        run(Audio317162_PlaylistManager.createLoadIntent(app, file).setAction(prefix + "action.LOAD"));
        assertEquals("PLAYLIST_LOADED", received());

        // With the file gone, LOAD reports NOT_FOUND in both the broadcast and the stored status.
        assertTrue(saved.delete());
        run(action("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND)", received());
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void cancelStopsTheLoadAndSavingNothingIsAnError() throws Exception {
        expandAndSave();
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // CANCEL goes through onStartCommand on this same instance, which run() would not reuse,
        // before LOAD is handled on it.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        broadcasts.clear();
        handle.invoke(manager, action("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR(CANCELLED_LOADING)", received());
        assertEquals("CANCELLED_LOADING", status());

        // With no current playlist, SAVE reports ERROR_SAVING.
        setCurrent(null);
        run(action("SAVE"));
        assertEquals("ERROR(ERROR_SAVING)", received());
    }
}
