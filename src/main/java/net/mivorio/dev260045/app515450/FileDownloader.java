package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>A service that downloads a file.</p>
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast Intent that notifies about Downloading started.
     * 
     */
    private static final String BROADCAST_ACTION_START = "net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast Intent that reports progress information about a Download.
     * 
     */
    private static final String BROADCAST_ACTION_PROGRESS = "net.mivorio.dev260045.app515450.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast Intent that notifies about a Download completed.
     * 
     */
    private static final String BROADCAST_ACTION_COMPLETE = "net.mivorio.dev260045.app515450.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast Intent that notifies about an error when Downloading.
     * 
     */
    private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app515450.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast Intent that notifies about a cancelled Download operation.
     * 
     */
    private static final String BROADCAST_ACTION_CANCELLED = "net.mivorio.dev260045.app515450.FileDownloader.broadcast.CANCELLED";
    /**
     * Action string received from an Intent to cancel the Download operation.
     * 
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515450.FileDownloader.action.CANCEL";
    /**
     * Extra key holding the timestamp of a Download request.
     * 
     */
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app515450.extra.TIMESTAMP";
    /**
     * Extra key received from an Intent to specify the source URI.
     * 
     */
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app515450.extra.FROM_URI";
    /**
     * Extra key received from an Intent to specify the destination directory/filename.
     * 
     */
    private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app515450.extra.TO_PATH";
    /**
     * Extra key received from an Intent to specify the Accept header.
     * 
     */
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app515450.extra.ACCEPT_HEADER";
    /**
     * Extra key received from an Intent to specify unacceptable MIME types.
     * 
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app515450.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Extra key received from an Intent to specify whether or not to overwrite existing files.
     * 
     */
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app515450.extra.OVERWRITE";
    /**
     * Extra key in a broadcast Intent containing the size of a download file.
     * 
     */
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app515450.extra.TOTAL_BYTES";
    /**
     * Extra key in a broadcast Intent containing the number of bytes received.
     * 
     */
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app515450.extra.PROGRESS_BYTES";
    /**
     * Extra key in a broadcast Intent containing an error description.
     * 
     */
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app515450.extra.ERROR_MESSAGE";
    /**
     * These fields are written on the worker thread in onHandleIntent and read or set on the main
     * thread in onStartCommand and onDestroy, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressTracker progressTracker;
    LocalBroadcastManager localBroadcastManager;

    /**
     * <p>Create a new FileDownloader which operates on a worker thread.
     * 
     * 
     */
    public FileDownloader() {
        // The name labels the worker thread; requests are handled there one at a time, in arrival
        // order.
        super("FileDownloader");
    }
    
    /*
     * Downloads a file.
     * 
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent intent) {
        if ((fromUri != null) && (toPath != null)) {
            File toFile = new File(toPath);

            // Add the filename to the toPath if necessary.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Keep an existing file unless overwriting is allowed.
            if (!allowOverwrite && toFile.exists()) {
                // An existing file is returned as the result, so the caller reports completion
                // without downloading anything.
                return toFile;
            }

            // Attempt to obtain a Wifi Lock.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however many times acquire was called.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // If this doesn't succeed then it doesn't
                        // succeed.
                        e.printStackTrace();
                    }
                }

                // Send the broadcast intent.
                sendStartBroadcast(fromUri, toFile.getAbsolutePath(), intent);

                // Perform the actual file transfer.
                progressTracker = new ProgressTracker(fromUri, new Intent(intent));
                ProgressTracker tracker = progressTracker;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so this ends in the error
                        // broadcast below and a null result.
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, toFile, tracker);
                }
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // Returning null after the error broadcast keeps onHandleIntent from also sending
                // a completion broadcast.
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
                return null;
            } finally {
                // Release the wifiLock.
                if (wifiLock != null) {
                    // Acquire may have failed above, so only release a lock that is actually held.
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }
    /*
     * Sends a broadcast when the FileDownloader starts.
     * 
     */
    private void sendStartBroadcast(String fromUri, String toPath, Intent intent) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ACTION_START);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Request extras are copied first, so the URI and path put below replace any values
            // with the same keys.
            downloadIntent.putExtras(intent.getExtras());
        }
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /*
     * Sends a broadcast when the FileDownloader completes.
     * 
     */
    private void sendCompleteBroadcast(String fromUri, String toPath, Intent intent) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ACTION_COMPLETE);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadIntent.putExtras(intent.getExtras());
        }
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /*
     * Sends a broadcast when the FileDownloader is cancelled.
     * 
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ACTION_CANCELLED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            downloadIntent.putExtras(intent.getExtras());
        }
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /*
     * Sends a broadcast when the FileDownloader fails.
     * 
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ACTION_ERROR);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            downloadIntent.putExtras(intent.getExtras());
        }
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    private final class ProgressTracker implements HttpUtils.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /* (non-Javadoc)
         * @see net.mivorio.dev260045.app515450.HttpUtils.ProgressListener#getProgressInterval()
         */
        @Override
        public final int getProgressInterval() {
            // Progress step is 5% of the total size, but never below 2 MiB. For 100,000,000 bytes
            // that is 5,000,000; for 10,000,000 bytes or an unknown total of 0 it is 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% (2MB min)
        }

        /* (non-Javadoc)
         * @see net.mivorio.dev260045.app515450.HttpUtils.ProgressListener#onProgress(long)
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Send the broadcast intent.
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns the cancel flag to the caller; once it is set, no more progress broadcasts
            // are sent.
            return (cancelled);
        }

        /* (non-Javadoc)
         * @see net.mivorio.dev260045.app515450.HttpUtils.ProgressListener#setTotalBytes(long)
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /*
         * Sends a broadcast when the FileDownloader reports progress.
         * 
         */
        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
            Intent downloadIntent = new Intent();
            downloadIntent.setAction(BROADCAST_ACTION_PROGRESS);
            downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadIntent.putExtras(intent.getExtras());
            }
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            downloadIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            
            localBroadcastManager.sendBroadcast(downloadIntent);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Local broadcast manager used to send the status broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Setting both flags lets a transfer still running on the worker thread see the cancel at
        // its next progress callback.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the ordering check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, existing files are overwritten.
        final boolean allowOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            // Send an error broadcast.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite, intent);

            // Cancellation is checked first, so a cancelled request reports cancelled even when a
            // file was returned.
            if (cancelled) {
                // Send the cancelled broadcast intent.
                sendCancelledBroadcast(fromUri, intent);
            } else if (toFile != null) {
                // Send the complete broadcast intent.
                sendCompleteBroadcast(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel with no timestamp, or arriving before any request recorded one, always
                // counts as in sequence; otherwise it must not be older than the current request.
                // With a current timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or
                // 1200 matches.
                boolean inSequence = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
                // A cancel without a URI stops whatever is running; an empty URI never matches;
                // any other URI must equal the request being handled.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && inSequence)) {
                    this.cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }

                    // Send the cancelled broadcast intent.
                    sendCancelledBroadcast(this.fromUri, intent);

                    // Stopping the service runs onDestroy, which sets the cancel flags again for
                    // the running tracker.
                    stopSelf();
                }
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
