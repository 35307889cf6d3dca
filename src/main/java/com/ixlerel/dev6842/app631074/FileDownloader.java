/*
 * Downloads a URI to a file on the IntentService worker thread, reporting each stage through local
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that copy the request's extras.
 * onHandleIntent reads a request, records its URI and timestamp in shared volatile fields and
 * calls downloadFile, which holds a Wi-Fi lock while Downloader.download writes the file.
 * onStartCommand runs on the main thread and handles CANCEL requests at once by setting the
 * service's and the current ProgressListener's cancelled flags. The worker learns of this through
 * the value onProgress returns and through the cancelled check after the download.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.Context;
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
     * Set in onCreate before any request is handled; every broadcast goes through it, so they stay
     * inside the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; volatile because onStartCommand and onDestroy set its flag from
     * the main thread while the worker reads it.
     */
    volatile ProgressListener progressListener;
    /**
     * Never reset here, so once set, later requests in the same service instance are also reported
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Current request's URI and timestamp, written by the worker and compared against cancel
     * requests on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the written or existing file, or null on null input or an IOException, which is also
     * broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        File result;
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the URL alone, e.g.
            // ".../docs/report.pdf" gives "report.pdf".
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // When overwrite is false and the file exists, the existing file is returned without
        // downloading or sending DOWNLOADING.
        if (overwrite || !toFile.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees the lock
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Reassigned so the DOWNLOADING broadcast reports the resolved file, not the
                // directory passed in.
                toPath = toFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
                // Stored in the field before the transfer starts so a cancel arriving mid-download
                // can reach it.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                // Reached only if download returns without an IOException.
                result = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // The isHeld check covers an acquire that threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            result = toFile;
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev6842.app631074.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A destroyed service marks the running transfer cancelled, so its next onProgress call
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download request.
        if ("com.ixlerel.dev6842.app631074.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Written before the download starts, so cancels compare against the request now running.
        fromUri = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
        // A missing timestamp reads as 0, which lets any cancel for this URI match.
        timestamp = intent.getLongExtra("com.ixlerel.dev6842.app631074.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev6842.app631074.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev6842.app631074.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before success, so a cancelled download reports CANCELLED even when a file
            // was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // Null here means downloadFile already broadcast an ERROR, since both inputs are
            // non-null.
            if (downloaded != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TO_PATH", downloaded.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // Sent when either the URI or the target path extra is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev6842.app631074.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev6842.app631074.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean timestampMatch = (timestamp == 0 || this.timestamp == 0) || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; an empty URI never matches; otherwise
                // the URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // stopSelf with no start id ends the service even with requests still queued.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to Downloader.download; it broadcasts progress and, through its return value, tells
     * the downloader whether to stop.
     */
    final class ProgressListener implements Downloader.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so early PROGRESS broadcasts may report a total
         * of 0.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * E.g. 100 MB total gives 5 MB chunks; 10 MB gives 0.5 MB, raised to 2097152 bytes; an
         * unknown total of 0 also gives 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (0.05d * totalBytes), 2097152);
        }

        /**
         * Broadcasts only while not cancelled and returns true once cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev6842.app631074.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev6842.app631074.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.ixlerel.dev6842.app631074.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.ixlerel.dev6842.app631074.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}
