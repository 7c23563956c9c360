/*
 * Queues one HTTP GET per register call on a single daemon thread shared by every instance, so all
 * fetches run in submission order, one at a time. A 200 response is streamed to localPath,
 * creating missing parent folders first. The listener current at that moment is then told, on the
 * main thread, which mediaId changed. Any other status or an I/O error is logged and produces no
 * callback.
 */
package app.offline.download;

import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the poster and caption files of a download to their local paths, one at a time off the
 * main thread. Each saved file is reported to the listener on the main thread; a failed fetch is
 * only logged.
 */
public class DownloadWatcher {
    private static final String TAG = "DownloadWatcher";
    /**
     * Static, so every watcher shares this one worker thread. It is a daemon thread, so queued
     * fetches do not keep the process alive.
     */
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public interface Listener {
        void onContentChanged(String mediaId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so a listener set from any thread is seen by the runnable that later runs on the
     * main thread.
     */
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once, with no de-duplication: registering the same path twice fetches it twice,
     * and the second copy overwrites the first.
     */
    public void register(String url, String localPath, String mediaId) {
        FETCHER.execute(() -> fetch(url, localPath, mediaId));
    }

    private void fetch(String url, String localPath, String mediaId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, ends the
            // fetch with a warning.
            if (status != HttpURLConnection.HTTP_OK) {
                AppLog.warn(TAG, "GET " + url + ": " + status);
                return;
            }
            File file = new File(localPath);
            File folder = file.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked; if the folder cannot be made, opening the
                // FileOutputStream throws and the catch logs it.
                folder.mkdirs();
            }
            // Try-with-resources closes both streams before the callback is posted, so the
            // listener only sees a file that has been fully written and closed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            AppLog.warn(TAG, "GET " + url + ": " + e);
            // Returning here skips the callback; the finally block still disconnects.
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The listener is read when the runnable runs rather than when it is posted, so one
        // cleared in the meantime is not called.
        mainHandler.post(() -> {
            Listener current = listener;
            if (current != null) {
                current.onContentChanged(mediaId);
            }
        });
    }
}
