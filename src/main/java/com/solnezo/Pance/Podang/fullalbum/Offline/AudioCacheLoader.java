package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading the audio cache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.solnezo.Pance.Podang.fullalbum.Offline.extra.FILENAME";

    public static final String LOAD_CANCEL = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.action.CANCEL";

    public static final String BROADCAST_LOADED = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    /** Written on the worker thread and read in onStartCommand and onDestroy on the main thread. */
    private volatile Cancellable cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent would throw here, before the later null checks run.
        if (LOAD_CANCEL.equals(intent.getAction())) {
            return; // Handled in onStartCommand.
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
            // A new token for each request, so a cancel applies only to the load in progress. A
            // cancel that arrives before this line sets the token is lost.
            cancelToken = new CancelFlag();
            try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, filename, cancelToken);
                // A cancelled load is not cached. The reply copies the request extras so receivers
                // can match it to their request.
                if (cancelToken.isCancelled()) {
                    // Send cancelled response
                    Intent cancelIntent = new Intent();
                    cancelIntent.setAction(BROADCAST_CANCELLED);
                    cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // intent.getExtras is never null here, because the filename extra exists.
                        cancelIntent.putExtras(intent.getExtras());
                    }
                    cancelIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(cancelIntent);
                    return; // Loading cancelled.
                }

                // The cache is stored before LOADED is broadcast, so receivers can read it
                // straight away.
                AudioCacheService.putCache(filename, audioCacheMap);

                // Send loaded response
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    loadedIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(loadedIntent);
                return; // Loading successful.
            } catch (FileNotFoundException e) {
                // Send file-not-found response
                Intent fileNotFoundIntent = new Intent();
                fileNotFoundIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                fileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    fileNotFoundIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(fileNotFoundIntent);
                return;
            } catch (IOException e) {
                // Any other IOException falls through to the generic ERROR broadcast below, just
                // like an empty or missing file name.
                e.printStackTrace();
            }
        }

        // Send error intent
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // A request without extras has none to copy.
            errorIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled on the main thread, because the worker thread stays busy with the current
            // load until it returns. Only that load is cancelled; the loads queued behind it still
            // run, and the service stops once they are done.
            if (action != null && action.equals(LOAD_CANCEL)) {
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
