/*
 * Keeps an in-memory map of audio cache items for one current cache file, starts download, load
 * and save jobs for it in separate services, and turns their broadcast replies into item states
 * and local broadcasts. Maps are registered by filename in a static map, and the saver is started
 * with only a filename, so the map must be in the registry before a save starts. Each item state
 * change sets lastChangeTime, and a confirmed save sets lastSaveTime. Comparing the two decides
 * whether a save is needed. runningJobs counts started downloads, and when the last one ends the
 * service saves if anything changed and leaves the foreground. The receivers are registered in
 * onCreate and unregistered in onDestroy, and onDestroy also sets cache to null, which is why the
 * public methods check cache for null.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solnezo.Pance.Podang.fullalbum.Offline.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods act only on the map held in cache. Replies from the downloader, loader, saver and
 * updater services arrive through the four inner receivers on LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Shared by every instance of the service. putCache creates it on first use, so until then
     * getCache returns null for every name. A ConcurrentHashMap holds no null values, which is why
     * putCache removes the entry when it is given a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file the active map belongs to. While it is empty, setCurrentFile merges
     * the entries gathered so far into the first file chosen. It is also sent to the downloader so
     * that each reply can be matched back to its file.
     */
    private String currentFile = "";
    /**
     * Name of the load now in flight. loadFile skips a second request for the same name, and every
     * loader reply for that name resets this to an empty string.
     */
    private String loadingFile;
    /**
     * Wall-clock milliseconds of the latest item change. It is set by the event listener, after a
     * merge and after a load.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of savingFile. Both times start at 0, so nothing
     * counts as changed before the first state change.
     */
    private long lastSaveTime;
    /**
     * Guards against starting two saves of the same file. Any saver reply that matches it resets
     * it to an empty string. A save for a different name overwrites it, so a reply for the older
     * save is then ignored.
     */
    private String savingFile;
    /**
     * Filename whose load waits for the running save to end. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it once the load has started.
     */
    private String deferredLoad = "";

    /**
     * Number of downloads started by enqueueDownload and not yet ended. Each end path lowers it by
     * one, and it is clamped at 0, so a surplus decrement cannot push it negative.
     */
    private int runningJobs;

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast carrying the key and a localized
     * message with the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener
            = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path,
                                        boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map that starts out active, before any file is chosen. Entries added here are merged into
     * the first file's map by setCurrentFile.
     */
    AudioCacheMap cache = new AudioCacheMap(fileDeleteListener);

    /**
     * Attached to every active map as its event listener. Each state change sets lastChangeTime,
     * which makes the next saveIfChanged write the file. It then broadcasts STATUS_CHANGE with the
     * enum constant's name and the item key, and finally forwards the change to externalListener
     * when one is set.
     */
    private CacheEventListener cacheEventListener
            = new CacheEventListener() {
        @Override
        public final void onStatusChanged(String key,
                                          CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.STATUS",
                    status.name());
            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILE",
                    key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }

    };
    private CacheEventListener externalListener;
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose downloads are started or reported as running. It is set back to null whenever its
     * last entry is removed, so every read checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so PROGRESS updates replace the text and progress bar of the same
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registers cacheMap under filename and does nothing when the name is null or empty. A null
     * map removes the entry instead, so putCache("a", null) leaves no map for "a".
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {
            if (cacheMap != null) {
                caches.put(filename, cacheMap);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name or while no map has been registered, so callers treat
     * null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        if (caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * Saves the current file only when some change is newer than the last confirmed save. It runs
     * when the last download job ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Stores "notfound_" followed by the name as true in the service's private preferences.
     * requestMerge reads the same key, so once a file is marked, no further merge of it is
     * requested. The method is static, so it takes the Context explicitly.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+ filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map or a file already being saved. The map is
     * registered before the intent is sent because the saver is told only the filename.
     * startForegroundService lets the saver start while the app is in the background on Android O
     * and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            putCache(filename, cacheMap);
            saverIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
            savingFile = filename;

            ContextCompat.startForegroundService(AudioCacheService.this,
                    saverIntent);
        }
    }

    /**
     * When no map is registered under this name, a fresh map becomes current and is filled from
     * disk in the background. Otherwise the registered map is reused and the listeners are moved
     * onto it. When mergeBefore is true, entries from the map that was current until now are merged
     * into it first, so that earlier state is not lost.
     */
    private void activateCache(String filename, boolean mergeBefore) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            AudioCacheMap before = cache;
            // The constructor already sets the delete listener on the fresh map, so only the event
            // listener needs to be set afterwards.
            cache = new AudioCacheMap(fileDeleteListener);
            if (mergeBefore && before != null) {
                cache.merge(before);
            }
            cache.eventListener = cacheEventListener;
            // Registered before loading starts. When the LOADED reply for this file arrives,
            // activateCache runs again, finds the registered map and merges the current entries
            // into it.
            putCache(filename, cache);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = fileDeleteListener;
            cacheMap.eventListener = cacheEventListener;
            if (mergeBefore) {
                // The identity check skips merging a map into itself, which happens when the
                // loader reply finds the same map that is already current.
                if (cache != null && cacheMap != cache) {
                    cacheMap.merge(cache);
                }
            }
            cache = cacheMap;
        }
        // Set last, so currentFile names the map that is now in cache.
        currentFile = filename;
    }

    /**
     * For example, with lastChangeTime 5000 and lastSaveTime 4000 this returns true. A save
     * confirmed at 6000 makes it false until the next change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification alerts only once and is ongoing, so progress updates neither repeat the sound
     * nor let the user swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use, and adding a URI that is already present changes nothing.
     */
    private void trackPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Saves unconditionally, unlike saveIfChanged. Switching files and a SAVE_CACHE without
     * ONLY_IF_CHANGED go through here.
     */
    private void commitCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message. It is used when a saver,
     * loader or download fails without a message.
     */
    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILE",
                "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader for filename unless the name is empty or that file is already loading. The
     * result comes back through AudioCacheLoaderReceiver, which uses loadingFile to recognise it.
     * A matching deferredLoad is cleared because it has now been served.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length()>0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(deferredLoad)) {
                deferredLoad = "";
            }
        }
    }

    /**
     * Like the setters below, this is a no-op once onDestroy has set cache to null.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(uri, status);
        }
    }

    /**
     * Tells listeners that the content of fromUri now lies at toPath. It is used for direct
     * downloads and for those recorded by the updater.
     */
    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for a null or empty URI, a null cache, or caching
     * disabled in CachePrefs.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite,
                                         boolean autoPlay,
                                         PendingIntent autoPlayIntent) {
        // Checked first so that a repeated request neither starts a second job nor raises
        // runningJobs twice.
        if (isPendingDownload(uri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && uri != null && uri.length() > 0) {

            // A cache hit counts only when overwrite is false and the recorded file still exists.
            // An entry whose file is gone falls through and is downloaded again to a newly
            // allocated path.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", uri);
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    if (autoPlay && autoPlayIntent != null) {
                        // A cancelled PendingIntent is ignored, and the request still returns
                        // true.
                        try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                    return true;
                }
            }

            if (CachePrefs.isEnabled()) {
                // Only a download that is started counts, so each has a completion event.
                runningJobs++;
                // The same notification id is used for every job and for progress updates, so only
                // one download notification is shown however many jobs run.
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before a path in it is handed to the
                // downloader.
                new File(cache.getCacheDir()).mkdirs();
                // The new path is stored on the item first, and the intent then reads it back from
                // the cache.
                String targetPath = cache.allocatePath(uri);
                cache.setPath(uri, targetPath);

                Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI",
                        uri);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH",
                        cache.getPath(uri));
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY",
                        autoPlay);
                // The downloader's replies carry this name back, and FileDownloaderReceiver uses
                // it to decide whether a reply belongs to the active map.
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the cache-hit check above is skipped.
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.OVERWRITE",
                        false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.solnezo.Pance.Podang.fullalbum.Offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(intent);
                // Tracked only after the job is sent, and only on this path, so every tracked URI
                // here has a matching runningJobs increment.
                trackPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load filename with MERGE_AND_DELETE so that its entries are merged into
     * the current map and its file is removed. Files marked not found and the current file are
     * skipped. filename must not be null.
     */
    public final void requestMerge(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    if (prefs.getBoolean("notfound_"+ filename, false)) {
                        markedNotFound = true;
                    }
                }
            }
            if (!markedNotFound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(AudioCacheService.this,
                            AudioCacheLoader.class);
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * When switching files, the outgoing cache is registered and saved under its old name before
     * the new one is activated. If no file was current yet, the new file is activated with
     * mergeBefore set, so entries gathered before any file was chosen are merged into it.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Choosing the file that is already current does nothing, so no save is triggered.
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // The outgoing map is registered and saved under its old name before cache is
                    // replaced, so its entries stay on disk for that file.
                    putCache(currentFile, cache);
                    commitCache(currentFile);
                } else {
                    activateCache(filename, true);
                    return;
                }
            }
            // Also reached when cache is null, after onDestroy; activateCache then creates a fresh
            // map for the file.
            activateCache(filename, false);
        }
    }

    /**
     * Error broadcast tied to one item, with the given message in ERROR_MESSAGE and the item key
     * in FILE.
     */
    final void broadcastErrorFor (String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILE",
                uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI and while no download is tracked.
     */
    final boolean isPendingDownload(String uri) {
        if (pendingDownloads == null || uri == null)
            return false;
        return pendingDownloads.contains(uri);
    }

    /**
     * Plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR replies. A
     * reply is treated as belonging to the active map when its cache filename equals currentFile
     * or its URI is tracked in the active map. Only DOWNLOADED is handled further for replies that
     * belong to another file. Each action is tested with its own if, but an intent has one action,
     * so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUDIO_CACHE_FILENAME");
            final boolean currentCache;
            // A download started under an earlier current file arrives with a different name, so
            // it is processed only if the active map tracks its URI, for example after entries
            // were merged.
            if (audioCacheFile != null && audioCacheFile.equals(currentFile)) {
                currentCache = true;
            } else {
                currentCache = false;
            }
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length()<=0)
                    return;

                if (!currentCache && !cache.isTracked(fromUri))
                    return;
                String toPath = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH");
                cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The URI is added to the pending set even if enqueueDownload did not add it in
                // this instance of the service.
                trackPendingDownload(fromUri);

                Intent broadcast = new Intent();
                broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length()<=0)
                    return;
                // wasPending ends up as currentCache or whether the active map tracks the URI.
                boolean wasPending = false;
                if (currentCache) {
                    wasPending = true;
                } else {
                    if (!cache.isTracked(fromUri)) {
                        wasPending = false;
                    } else {
                        wasPending = true;
                    }
                }

                if (wasPending) {
                    String toPath = intent.
                            getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH");
                    // Marked downloaded before the state changes, so a listener woken by the
                    // DOWNLOADED state already sees the flag set.
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY",
                            false)) {
                        PendingIntent autoPlayIntent = (PendingIntent)
                                intent.getParcelableExtra(
                                        "com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean mustDecrement = false;
                    // Must be computed before the URI is removed below, because the removal makes
                    // isPendingDownload false.
                    mustDecrement = currentCache || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (mustDecrement) {
                        runningJobs--;
                        // When the last job ends, the counter is clamped at 0, any changes are
                        // saved, and the foreground notification is removed.
                        if (runningJobs <= 0) {
                            runningJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This branch also runs after the branch above when the URI is tracked in the
                // active map but the reply names another file, so both the active map and that
                // file get the result.
                if (!currentCache) {
                    // the download belongs to another cache file: let the updater record it there
                    String toPath = intent.
                            getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH");
                    // Without the file name, the key or the path the updater would have nothing to
                    // record, so the reply is dropped.
                    if (audioCacheFile == null || audioCacheFile.isEmpty()
                            || fromUri == null|| fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    Intent updaterIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                    if (intent != null) {
                        // All of the downloader's extras are passed on, including AUTOPLAY and
                        // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back when the
                        // updater confirms.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUDIO_CACHE_FILENAME",
                            audioCacheFile);
                    updaterIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.KEY",
                            fromUri);
                    updaterIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PATH",
                            toPath);
                    ContextCompat.startForegroundService(
                            AudioCacheService.this, updaterIntent);
                }
            }
            // Shows download progress in the foreground notification. It does not change the
            // item's state.
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length()<=0)
                    return;

                if (!currentCache && !cache.isTracked(fromUri))
                    return;
                long progressBytes = intent.
                        getLongExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PROGRESS_BYTES", 0);

                long totalBytes = intent.
                        getLongExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TOTAL_BYTES", 0);

                String filename;
                String toPath = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH");
                // The notification text is the part after the last '/' or, when there is none,
                // after the last '\\'. For example, "/data/audio/song.mp3" becomes "song.mp3", and
                // a path without separators is shown whole.
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');
                    if (slash<0) {
                        slash = toPath.lastIndexOf('\\');
                    }
                    if (slash>=0) {
                        filename = toPath.substring(slash+1);
                    } else {
                        filename = toPath;
                    }
                } else {
                    filename = "";
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the id passed to startForeground, so the running foreground notification is
                // updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // A cancelled download is set to CANCELLED and, if it was ours, ends its job. Unlike
            // DOWNLOADED, nothing is forwarded to another cache file.
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length()<=0)
                    return;

                if (!currentCache && !cache.isTracked(fromUri))
                    return;
                cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                // Computed before the URI leaves the pending set. A job that was never counted
                // here does not lower runningJobs.
                boolean mustDecrement = currentCache || isPendingDownload(fromUri);

                if (mustDecrement) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    runningJobs--;
                    if (runningJobs <= 0) {
                        runningJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.
                        getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length()<=0)
                    return;

                if (!currentCache && !cache.isTracked(fromUri))
                    return;
                cache.setState(fromUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE");
                // The downloader's message is passed on with the URI when present; otherwise the
                // generic error without a file is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }

                boolean mustDecrement = currentCache || isPendingDownload(fromUri);

                if (mustDecrement) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    runningJobs--;
                    if (runningJobs <= 0) {
                        runningJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the URI is cached, even when no path is recorded and nothing changes.
     * When the file exists it is deleted by FileDeleteTask, and the item is reset to not
     * downloaded and READY only in the result callback. A file already missing from disk is reset
     * at once, without a DELETED broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cache != null && uri != null && uri.length()>0
                && CachePrefs.isEnabled()) {
            if (cache.isCached((uri))) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The item's state changes
     * later, when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", uri);
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    /**
     * Unlike enqueueDownload, this does not check that the file exists on disk.
     */
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Only replies naming savingFile are handled, so a late reply for an older save is ignored.
     * Every handled outcome resets savingFile before any deferred load starts. Only SAVED sets
     * lastSaveTime, so after a cancelled or failed save isChanged stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFile)) {
                    // Taken when the confirmation arrives, so changes made before this moment no
                    // longer count as unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (deferredLoad != null && deferredLoad.length() > 0) {
                        loadFile(deferredLoad);
                        deferredLoad = "";
                    }
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (deferredLoad != null && deferredLoad.length() > 0) {
                        loadFile(deferredLoad);
                        deferredLoad = "";
                    }
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (deferredLoad != null && deferredLoad.length() > 0) {
                        loadFile(deferredLoad);
                        deferredLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. MERGE_AND_DELETE separates merge requests from requestMerge
     * from normal loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge the loaded cache into the current one, then drop its file
                    boolean foundFile = false;
                    // A merge adopts the loaded file's registered map as the current one: the
                    // current entries are merged into it, it is registered under currentFile, its
                    // file is deleted, it is marked not found and it is removed from the registry.
                    // For example, merging "b" while "a" is current leaves a single map under "a"
                    // with both sets of entries.
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFile)) {
                        AudioCacheMap anotherCache = getCache(filename);
                        if (anotherCache != null) {
                            if (anotherCache != null) {
                                anotherCache.deleteListener = fileDeleteListener;
                                anotherCache.eventListener = cacheEventListener;
                                if (anotherCache != cache && cache != null) {
                                    anotherCache.merge(cache);
                                }
                                cache = anotherCache;
                                putCache(currentFile, cache);
                            }
                            // The name is resolved in the app's private files directory. The
                            // result of the deletion is not used.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            final String fullPath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public final
                                            void
                                            onResult(boolean deleted) {
                                            }
                                        }).execute(fullPath);
                            }
                            // Marked at once, without waiting for the deletion, so requestMerge
                            // never asks for this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                            foundFile = true;
                        }
                    }
                    if (foundFile) {
                        // Marks the merged map as changed so that the next saveIfChanged writes it
                        // under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load result for a file that is no longer current only ends its load, and
                    // the loaded map stays in the registry until that file is activated.
                    if (filename.equals(currentFile)) {
                        // Merges the entries gathered while loading into the map the loader
                        // registered and makes that map current.
                        activateCache(filename, true);
                        if (filename.equals(deferredLoad)) {
                            deferredLoad = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after activation, so a loadFile for the same name during
                        // activation is still skipped.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                // Only the reply for the load in flight is reported; a cancel for any other name
                // is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only recorded, so it is not requested
                // again. A missing file for a normal load becomes an error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported, and loadingFile is left unchanged.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into a cache file other than the
     * current one. A job this service counted ends here: it leaves the pending set, runningJobs
     * goes down and, when none are left, the service saves and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;


                String path = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PATH");

                // Autoplay waits until the updater has recorded the file, using the extras that
                // FileDownloaderReceiver copied into the updater intent.
                if (intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY",
                        false)) {
                    PendingIntent autoPlayIntent = (PendingIntent)
                            intent.getParcelableExtra(
                                    "com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A pending URI gets the DOWNLOADED broadcast and ends its job, and the return
                // then skips the second broadcast below, so either way listeners hear of the
                // download once.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        runningJobs--;
                        if (runningJobs <= 0) {
                            runningJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                }
                broadcastDownloaded(uri, path);
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;

                // A cancel from the updater ends the job without changing any item state or
                // sending a broadcast.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        runningJobs--;
                        if (runningJobs <= 0) {
                            runningJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent
                        .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;

                // Like CANCELLED, an updater error only ends the job and sends no error broadcast.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        runningJobs--;
                        if (runningJobs <= 0) {
                            runningJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent after a load or merge has made its result current.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners tell the two apart only by the file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification needs a channel, so the "audio_cache" channel used
        // by the builder is created with low importance, hidden on the lock screen and without
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null and replaced, so the active map is always a map
        // that can be changed. The event listener is then set again because the field-initialised
        // map has none.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(fileDeleteListener);
        }
        cache.eventListener = cacheEventListener;

        // Each receiver is registered only if not yet created, and onDestroy unregisters and
        // clears all four.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts from an empty name, so the first startSaver is not blocked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts from an empty name, so the first loadFile is not skipped.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so that no reply reaches the service while it is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so that the saveIfChanged below is not blocked by a save of the same file
            // still running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set, since startSaver registers this map before cache becomes
        // null.
        saveIfChanged();

        // The event and delete listeners are removed so that the map no longer calls back into
        // this service.
        if (cache != null) {
            cache.eventListener = null;
            cache.deleteListener = null;
        }
        // The maps left in the static registry let go of this service too.
        if (caches != null) {
            for (AudioCacheMap cacheMap : caches.values()) {
                cacheMap.eventListener = null;
                cacheMap.deleteListener = null;
            }
        }
        // After this, the public methods see a null cache and return defaults or do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START")) {
        } else if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || isChanged()) {
                commitCache(filename);
            }
        } else if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DELETE")){
            deleteCached(intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // No extra handling: the registered maps and pending downloads are kept.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // No extra handling: downloads, loads and saves already started go on in their own
        // services.
        super.onTaskRemoved(intent);
    }
}
