/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request. downloadFile resolves the destination
 * file, holds a Wi-Fi lock and hands a ProgressReporter to Downloader.download. Cancels arrive
 * through onStartCommand on the main thread, which sets the volatile cancelled flags on the
 * service and on the current reporter and then stops the service. The worker checks the flag after
 * the download returns. The fromUri and timestamp fields hold the request being handled, so
 * cancels can be matched against it.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI of the request the worker is handling. It is volatile because onStartCommand reads it on
     * the main thread to match cancels.
     */
    private volatile String fromUri;
    /**
     * TIMESTAMP extra of the current request, or 0 when it is absent, in which case the age check
     * in onStartCommand is skipped.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent reads it after the download to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Reporter of the running download, replaced for each download. It is volatile so a cancel on
     * the main thread can reach it.
     */
    volatile ProgressReporter progressReporter;
    /**
     * Every broadcast goes through this manager, so receivers must be registered with
     * LocalBroadcastManager in the same process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns Downloader callbacks for one request into PROGRESS broadcasts and hands its cancel
     * flag back through onProgress.
     */
    private final class ProgressReporter implements Downloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        /**
         * Written on the main thread by a cancel or by onDestroy, and read on the download thread.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // The step is the larger of 5% of the total and 2 MiB. For 100 MiB it is 5 MiB. For 10
            // MiB, 5% is 0.5 MiB, so it stays 2 MiB. When totalBytes is still 0 it is 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressCount) {
            // After a cancel no more PROGRESS broadcasts go out, and the true result lets the
            // caller see the cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, progressCount, totalBytes, intent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches the service, so the manager is ready for every
        // broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service can be torn down while the worker is still downloading, so both flags are
        // raised for the worker to observe.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // Handled in onStartCommand.
        }
        // Kept in fields rather than locals so onStartCommand can compare later cancel requests
        // with this request.
        fromUri = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.solnezo.Pance.Podang.fullalbum.Offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.OVERWRITE", true);

        // Missing required extras produce an ERROR broadcast and nothing else, and fromUri may be
        // null in that broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // Checked before the success broadcast so a cancelled download never reports DOWNLOADED;
        // this is the one CANCELLED broadcast of a cancel.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // destFile is null only after downloadFile has already broadcast ERROR, so DOWNLOADED
        // never follows an ERROR.
        if (destFile != null) {
            broadcastDownloaded(fromUri, destFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper copies all request extras first and then puts its own, so its values
     * replace any same-named request extras.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * totalCount is whatever setTotalBytes last stored, or 0 if it was never called, so receivers
     * must guard against dividing by zero.
     */
    private void broadcastProgress(String fromUri, long progressCount, long totalCount,
                                   Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PROGRESS_BYTES", progressCount);
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TOTAL_BYTES", totalCount);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * TO_PATH here is the resolved absolute file, which differs from the requested path when that
     * path was a directory.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * errorMessage may be null, as when an IOException carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries only FROM_URI beyond the copied request extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the destination file when it already existed and overwrite is off, or after
     * Downloader.download returns. It returns null after broadcasting ERROR for an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            // name the file after the source when only a directory is given
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            } else {
                destFile = new File(destFile, fileName);
            }
        }

        // An existing file returned here gets no DOWNLOADING or PROGRESS broadcast, but
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        // A full Wi-Fi lock keeps the Wi-Fi connection active for the whole download.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destFile.getAbsolutePath(), intent);
            // Each download gets a fresh reporter with a copy of the request intent, stored in the
            // field so a cancel can flag it.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            // Runs synchronously on the worker thread. An IOException from it becomes an ERROR
            // broadcast below.
            Downloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit, including the early return from the catch block.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destFile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.solnezo.Pance.Podang.fullalbum.Offline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TIMESTAMP", 0);

                // a cancel request older than the current download does not apply to it
                boolean match = true;
                // The age check applies only when both timestamps are nonzero. A cancel stamped
                // 100 against a current 200 is ignored, while one stamped 300 or 0 applies.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    match = false;
                }
                // && binds tighter than ||. A cancel without FROM_URI stops whatever is running,
                // whatever its timestamp. Otherwise the URI must be non-empty, equal the current
                // one and pass the age check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) &&
                        match) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The worker broadcasts CANCELLED once the download has stopped. Stopping the
                    // service also runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on, so they are queued to onHandleIntent, which skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
