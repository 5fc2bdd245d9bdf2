package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: KEY is set downloaded at
 * PATH in AUDIO_CACHE_FILENAME, which is saved. The answer, SAVED or ERROR, carries the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the channel is AudioCacheService's.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        if ("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.KEY");
            String path = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PATH");
            // The map in memory, if that file has one, else the file itself.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            try {
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    try {
                        cacheMap.load(this, filename, new CancelFlag());
                    } catch (FileNotFoundException e) {
                        // not saved yet: the file is written with this entry alone
                    }
                }
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
