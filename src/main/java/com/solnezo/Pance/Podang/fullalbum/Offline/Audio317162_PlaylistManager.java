/*
 * Runs as a queued background service that loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it back to a file, handling one request at a
 * time on a worker thread. Each step records its PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can read progress without a service instance, and each
 * outcome is reported by local broadcast. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE requests read. A CANCEL request is acted on at once from
 * onStartCommand by flagging the active loader or expander.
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

public class Audio317162_PlaylistManager
    extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a CANCEL request and never reset, so once set, each later LOAD or EXPAND on this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it to report which failure
     * or cancellation happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, which can be destroyed once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;

    public Audio317162_PlaylistManager()
    {
        super("Audio317162_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, so the staleness check is skipped and a file of
     * any age is accepted; a request without that extra uses the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.LOAD", null, context, Audio317162_PlaylistManager.class);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh enough, otherwise
     * null with the reason in status. A cancelled or failed read returns null without changing
     * status, and onHandleIntent tells cancellation apart itself.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(this, fileName);

                if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                // For example, a now of 10,000,000 and a timestamp of 9,000,000 give an age of
                // 1,000,000 ms, well within the default 86,400,000; a timestamp later than now
                // gives a negative age, which counts as stale whenever the check is active.
                long age = now - playlistLoader.timestamp;

                // a non-positive max age disables the staleness check
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else
                {
                    // Only a fresh playlist reaches AudioService; setting currentPlaylist is left
                    // to onHandleIntent after its cancel check.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND while other read errors fall through to
                // ERROR_LOADING below.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;

            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sends the failure broadcast with the current status name, so a receiver can tell which error
     * or cancellation occurred; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status last written by setStatus and defaults to UNKNOWN when nothing is stored;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains("STATUS"))
            {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * These checks read shared preferences rather than the status field, so code outside the
     * service can call them with its own ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty file
     * name, or an IOException each end as ERROR_SAVING with an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it, although onDestroy skips cancelling the
            // loader while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.writeFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error handling below for the failure paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the stored status is current before the next step runs, for
     * example before a broadcast whose receiver calls getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

      /**
       * Common prefix of the action and broadcast names this class uses; the extra keys use a
       * different prefix.
       */
      public static String getActionPrefix() {
       return "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in this class is
        // sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the service stops, a pending or running loader is marked cancelled unless a save is
        // under way, so a file being written is left to finish; an active expander is cancelled
        // whatever the status.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, not in onHandleIntent, because the worker thread may be
        // busy with the very request being cancelled. super still queues the intent, and
        // onHandleIntent later ignores it because it matches no handled action.
        if(intent != null && "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Dispatches LOAD, EXPAND and SAVE; any other action, including a queued CANCEL, does
        // nothing.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME");
                // Without this extra, a loaded file older than 86,400,000 ms (24 hours) counts as
                // stale.
                long maxAgeMillis = intent.getLongExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading because a CANCEL can arrive while the read runs; the
                // expander is included because it stays in its field after an earlier EXPAND on
                // this instance.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load, so a
                        // failed load leaves the previous playlist in place.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else
                {
                    // The broadcast carries the status so receivers can tell, for example, STALE
                    // from NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands the playlist held in currentPlaylist; with no current playlist it ends
                // as ERROR_EXPANDING with neither a file name nor an id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if(current != null)
                {
                    String playlistId = current.id;
                    Playlist expanded = null;

                    int filesResId = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;

                    // A null file name passes this test, because only the empty string is
                    // excluded; savePlaylist then rejects it as ERROR_SAVING.
                    if(!"".equals(saveFileName) && intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    // This branch leaves expanded null, so processing continues to the checks
                    // below without an expanded playlist.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                    } else
                    if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.folder);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlistExpander.description = current.description;
                                playlistExpander.artwork = current.artwork;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns because a CANCEL from onStartCommand can flag
                    // the expander while it runs.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expanded != null)
                    {
                        // AudioService is told first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent; any save comes last, so its PLAYLIST_SAVED or
                        // error broadcast follows the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                        return;
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            // Writes whatever currentPlaylist holds; a null playlist or a missing file name ends
            // as ERROR_SAVING inside savePlaylist.
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
        }
    }
}
