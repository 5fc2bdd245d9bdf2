/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: loading
 * reads a file and checks its age, expanding builds a larger copy of the current playlist from
 * string-array resources and may then save it, and saving writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private preferences, so static helpers
 * can answer status questions without the service instance. A loaded or expanded playlist is kept
 * in a static field that callers share. Cancel intents are handled on the main thread in
 * onStartCommand.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager Service. Loads, expands, and saves a playlist.
 * The action prefix of this service can be retrieved via the
 * Audio339966_PlaylistManager.getActionPrefix() method.
 */
public class Audio339966_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings below begin with this prefix; the extra keys use a different
     * one, so they do not.
     */
    public static String getActionPrefix() {
        return "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.";
    }

    /* Intent extras */
    private static final String EXTRA_FILENAME
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty file name; see the expand branch of onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() and is put only on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS
            = "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS";

    /**
     * Intent action strings.
     */
    private static final String ACTION_LOAD
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.CANCEL";
    /**
     * BroadcastReceiver actions.
     */
    public static final String BROADCAST_EXPANDED
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_NOT_LOADED
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preferences file name.
     */
    private static final String PREFS_FILE_NAME
            = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager";
    /**
     * Single key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Created in onCreate; every broadcast helper relies on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker in handleLoad and
     * handleExpand; nothing in this class clears it, so it holds for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save, so the main thread can cancel whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance and is shared by every caller in the process; it
     * is set only when a load or expand succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * These helpers read the persisted status rather than the instance field, since callers have
     * only a context, not this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the last playlist status stored in the preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not a constant
                // name; the getString default applies only if the key vanishes between the
                // contains check and the read.
                currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio339966_PlaylistManager() {
        super("Audio339966_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent because the worker thread is busy with
            // the request being cancelled; the flags reach it through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id ends the service without waiting for queued
                // requests; onDestroy then cancels a loader or expander that is still running.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass, so it is queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save playlistLoader wraps the playlist being written, so it is not flagged
        // cancelled here; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent which can be used to load a saved playlist. The intent
     * carries a max age of 0, so the saved playlist is loaded regardless of
     * its timestamp.
     *
     * @param context
     * @param filename         A file name, e.g., playlist.json
     * @return An intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio339966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip its age test, because that test requires maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                handleLoad(filename, maxAgeMillis);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load or expand; with none,
                // the request ends as ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    handleExpand(
                            playlist,
                            playlist.id,
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
                            intent.getStringExtra(EXTRA_FILENAME),
                            (!"".equals((intent.getStringExtra(EXTRA_FILENAME))))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; a null playlist ends as
                // ERROR_SAVING.
                handleSave(getCurrentPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                playlistLoader.readFile(this, filename);
                // If the loader was cancelled or failed without throwing, the status stays LOADING
                // and null is returned.
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    // Age is measured from when the read began. Example: with the one-day default
                    // and a timestamp 25 hours old, age is 90,000,000 ms, above 86,400,000, so the
                    // status becomes STALE and no playlist is built; a timestamp in the future
                    // gives a negative age and is also stale.
                    long loaderAgeMillis = startMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (loaderAgeMillis < 0 || loaderAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before handleLoad broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file has its own status, distinct from a read error, so receivers of
                // the not-loaded broadcast can tell them apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handleLoad(String filename, long maxAgeMillis) {
        Playlist playlist;
        if (filename != null && !"".equals(filename)) {
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a cancel that arrives after a
            // successful read still ends as CANCELLED_LOADING and the playlist is not made current
            // here.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // Loading was cancelled.
            }
            if (playlist != null) {
                broadcastLoaded(filename, playlist);
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return; // No file name given.
        }
        // Reached when loading returned no playlist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // after a silent failure; the status travels in the broadcast.
        broadcastNotLoaded(filename);
    }

    private void handleExpand(Playlist originalPlaylist, String playlistId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String afterExpandFilename, boolean savePlaylistAfterExpanding) {
        // Builds an expanded copy of the playlist from the given string-array resources.
        Playlist expandedPlaylist = null;
        // Once this instance has seen a cancel, no expansion is attempted.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
        } else if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The original playlist's details are carried over to the expanded copy.
                    playlistExpander.author = originalPlaylist.author;
                    playlistExpander.category = originalPlaylist.category;
                    playlistExpander.description = originalPlaylist.description;
                    playlistExpander.artwork = originalPlaylist.artwork;
                    expandedPlaylist
                            = playlistExpander
                            .expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                            .build();
                }
            }
        }

        // The expander may have been cancelled from the main thread during expand; this check
        // comes before the result, so a cancelled expansion is never reported as expanded.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before receivers get the broadcast, and broadcastExpanded makes
            // the copy the current playlist before sending.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastExpanded(playlistId, expandedPlaylist);
            if (savePlaylistAfterExpanding) {
                // Saving runs on the same worker thread after the expanded broadcast, so receivers
                // see EXPANDED first and then SAVED or an error.
                handleSave(expandedPlaylist, afterExpandFilename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader replaces playlistLoader, so a cancel during a
            // save sets state on this writer rather than on an earlier reader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Single entry point for saving, used by the save action and after expansion.
     */
    private void handleSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // The static playlist is set before sending, so a receiver calling getCurrentPlaylist
            // sees the new one; a null playlist sends nothing.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(String playlistId, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastError(String filename, String playlistId) {
        // Build error response with the current status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when known: load and save errors pass a file name, expand errors
        // pass a playlist id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes to storage before returning, so the recorded status survives even
                // if the process ends right after.
                editor.commit();
            }
        }
    }
}
