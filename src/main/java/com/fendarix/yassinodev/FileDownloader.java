/*
 * Downloads a URL to a local file on an IntentService worker thread and reports each stage as a
 * broadcast that carries the source URI. onStartCommand runs first for every intent. For a CANCEL
 * action whose URI is absent or matches the current download, it sets the shared volatile
 * cancelled flags on the service and on the active DownloadTask. onHandleIntent then reads the
 * request extras and calls downloadFile. It finishes by broadcasting CANCELLED or DOWNLOADED;
 * downloadFile broadcasts I/O errors itself.
 */
package com.fendarix.yassinodev;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * to match cancel requests, hence volatile.
     */
    private volatile String fromUri; // uri of file being downloaded
    /**
     * Set by a matching cancel or by onDestroy; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The active download; onStartCommand and onDestroy set its cancelled field from outside the
     * worker thread.
     */
    volatile DownloadTask task;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The target is the path itself, or the URL's guessed filename inside it when the path is an
     * existing directory. Returns null for null arguments or after an IOException. Otherwise it
     * returns the file, including when no connection was opened.
     */
    private File downloadFile(String spec, String directoryOrFilePath, String httpAccept,
                              Collection unacceptableMimeTypes, boolean overwrite) {
        if (spec != null && directoryOrFilePath != null) {
            File f = new File(directoryOrFilePath);
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, filename);
            }
            // With overwrite false, an existing file counts as done: no broadcasts are sent here,
            // and onHandleIntent reports it as DOWNLOADED.
            if (!overwrite && f.exists()) {
                return f;
            }
            WifiManager.WifiLock lock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (lock != null) {
                    // Not reference counted, so the single release in the finally block undoes the
                    // acquire.
                    lock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String path = f.getAbsolutePath();

                // send broadcast notification of download start
                Intent intent = new Intent();
                intent.setAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audiocache.extra.FROM_URI", spec);
                intent.putExtra("com.example.audiocache.extra.TO_PATH", path);
                sendBroadcast(intent);

                // download file
                task = new DownloadTask(this, spec);
                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection conn = null;
                try {
                    conn = HttpHelper.openConnection(spec, httpAccept, null, 30000, 60000);
                    if (conn != null) {
                        // A rejected content type is thrown as FileNotFoundException so it takes
                        // the same IOException path: an ERROR broadcast and a null return.
                        if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }

                        HttpHelper.writeResponse(conn, f, task);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(spec, e.getMessage());
                    return null; // failure

                } finally {
                    // Runs on success and on failure, so the connection is closed before the outer
                    // finally releases the lock.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            } finally{
                    // release wifi lock
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }

            }
            // Also reached after a cancel; onHandleIntent checks the cancelled flag before the
            // file, so no DOWNLOADED broadcast follows.
            return f;
        } else {
            return null;
        }
    }

    private void broadcastCancelled(String spec) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.example.audiocache.extra.FROM_URI", spec);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String spec, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", spec);
        intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }

    /**
     * Package-private, so code in this package can report bytes done against a total for a URI.
     */
    final void broadcastProgress(String spec, long progress, long fileSize) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", spec);
        intent.putExtra("com.example.audiocache.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.example.audiocache.extra.TOTAL_BYTES", fileSize);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags any running task, so a download still on the worker
        // thread sees the cancel.
        cancelled = true;
        if (task != null) {
            task.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it has nothing to download.
        if ("com.example.audiocache.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
        final String path = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
        final String httpAccept = intent.getStringExtra("com.example.audiocache.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.example.audiocache.extra.OVERWRITE", true);
        // Missing parameters produce an ERROR broadcast, whose URI may itself be null.
        if (fromUri == null || path == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        } else {
            // download to specified path
            File file = downloadFile(fromUri, path, httpAccept, unacceptableMimeTypes, overwrite);

            // Cancellation takes priority over a returned file.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (file != null) {
                // send broadcast notification of download complete
                final String pathDownloaded = file.getAbsolutePath();
                // The request's autoplay choice, default false, is forwarded unchanged to
                // listeners of the completion broadcast.
                final boolean autoplay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.audiocache.extra.TO_PATH", pathDownloaded);
                broadcast.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent when it restarts the service.
        if (intent != null) { // intent may be null
            final String action = intent.getAction();
            if (action != null && action.equals("com.example.audiocache.FileDownloader.action.CANCEL")) {

                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                // A cancel without a URI stops whatever is running. A non-empty URI must equal the
                // current fromUri, and an empty string matches nothing. For example, cancelling
                // one track while another downloads is ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {

                    cancelled = true;
                    if (task != null) {
                        task.cancelled = true;
                    }

                    broadcastCancelled(this.fromUri);

                    // IntentService's onDestroy quits its worker looper, so queued requests not
                    // yet handled are dropped too.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, still goes to super; onHandleIntent skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
