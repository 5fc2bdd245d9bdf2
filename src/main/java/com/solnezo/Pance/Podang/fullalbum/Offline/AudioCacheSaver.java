/*
 * Each intent is handled on the IntentService worker thread, one after another, while the service
 * holds a foreground notification. The save itself locks the map, so the service and screens can
 * keep changing it from other threads while it is written. Listeners learn the outcome only from
 * the broadcast.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app
 * files dir, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the channel is AudioCacheService's.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR stays the answer when no map is registered under the name or the write throws an
        // IOException.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is part of the action name, so a receiver registers for the SAVED and ERROR
        // actions separately; the file name extra tells it which save finished.
        Intent reply = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
