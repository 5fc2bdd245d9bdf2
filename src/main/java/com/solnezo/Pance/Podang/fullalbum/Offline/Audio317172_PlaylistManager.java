/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. onHandleIntent dispatches by action: LOAD
 * reads a cached file through Playlist.PlaylistLoader and applies an age check, EXPAND builds a
 * fuller playlist from four string-array resources through Playlist.PlaylistExpander, and SAVE
 * writes the current playlist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query progress through the static isLoading, isExpanding
 * and isSaving helpers. The loaded or expanded playlist is kept in a static field that later
 * intents read. CANCEL is caught in onStartCommand on the main thread, which sets a flag and stops
 * the loader and expander while they run.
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

public class Audio317172_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172" + ".PlaylistManager.";

    /**
     * Key under which the status enum name is stored, in the preferences file named by
     * ACTION_PREFIX without its trailing dot.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172" + ".PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.solnezo.Pance.Podang.fullalbum.Offline" + ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Static so the playlist outlives a single service instance; an EXPAND or SAVE intent works on
     * whatever an earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy cancel them from the
     * main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Builds a LOAD intent with the age check switched off, so a readable cached file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio317172_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    @SuppressWarnings("WeakerAccess")
    public Audio317172_PlaylistManager() {
        super("Audio317172_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the file synchronously and returns the playlist only when it is young enough;
     * otherwise returns null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or
     * LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so time spent in readFile does not count toward the file's
                // age.
                long currentTimeMilliseconds = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Do not stomp the existing status.  The load was cancelled for some reason.
                } else {
                    long ageInMilliseconds = currentTimeMilliseconds - loader.timestamp;
                    // && binds tighter than ||, so maxAge <= 0 accepts any age. Example: maxAge
                    // 86400000 and a file written 90000000 ms ago gives STALE; 3600000 ms ago
                    // gives FRESH; a timestamp in the future gives a negative age and STALE.
                    if (maxAgeMilliseconds <= 0L || ageInMilliseconds >= 0L && ageInMilliseconds <= maxAgeMilliseconds) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Cache is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns the status last written by setStatus in any instance, or UNKNOWN when none is
     * stored. A stored string that names no PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                result = Enum.valueOf(PlaylistStatus.class, prefs.getString(STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio317172_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, matching an expand that can end
     * with savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes through a loader that wraps the playlist; on success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast. Because loader now
     * points at the writer, a CANCEL intent marks it cancelled, while onDestroy leaves it alone
     * during SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Skips the error path below, which every other route reaches.
                    return;                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field at send time, so each caller sets the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the writer is left to finish; otherwise a running or pending
        // loader is marked cancelled. A running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Updates the field and the preferences file; commit writes synchronously, so readStatus
     * called elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name ends as
                // ERROR_LOADING rather than staying LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns: the cancel flag, a cancelled loader, or an
                    // expander cancelled during an earlier EXPAND in this instance all end the
                    // load as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                    
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, telling receivers whether the file
                        // was stale, missing, unreadable or the loader failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);                                                 
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist this ends as ERROR_EXPANDING, and the ERROR broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing id extra gives 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current one's id and folder, plus
                            // the author, description, artwork and category copied below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                 String[] files = resources.getStringArray(filesResId);
                                 String[] titles = resources.getStringArray(titlesResId);
                                 String[] descriptions = resources.getStringArray(descriptionsResId);
                                 String[] trackTypes = resources.getStringArray(trackTypesResId);
                                 
                                 expander.author = playlist.author;
                                 expander.description = playlist.description;
                                 expander.artwork = playlist.artwork;
                                 expander.category = playlist.category;

                                // Runs on this worker thread; a CANCEL arriving meanwhile shows up
                                // through expander.isCancelled below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over the result: even a built playlist is discarded and
                    // never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the playlist becomes current and
                            // PLAYLIST_EXPANDED is sent, so that broadcast always precedes any
                            // PLAYLIST_SAVED from the save below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL acts at once on the work
        // in progress instead of waiting behind it; the intent still reaches super and is queued,
        // where onHandleIntent does nothing with it. stopSelf leads to onDestroy, which cancels
        // again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
