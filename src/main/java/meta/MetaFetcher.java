/*
 * Fetches one video's metadata over HTTP on a new background thread per call and reports the
 * outcome on the main looper. A 200 response delivers the UTF-8 body and the elapsed milliseconds.
 * Any other status gives a failure with that status and the final URL; an I/O error gives -1 and
 * the requested URL. cancel() stops every delivery that has not run yet, including queued ones,
 * and cannot be undone.
 */
package meta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.playback.PlayRequest;

/**
 * GETs the metadata spec of one video with the request's access token, off the main thread.
 * The listener hears on the main thread, with the request as tag; nothing after cancel().
 */
public class MetaFetcher {

    public interface Listener {
        void onFetchFailed(Object tag, int status, String finalUrl, Throwable cause);

        void onFetched(Object tag, int statusCode, String body, long millis);
    }

    /** The metadata API. */
    private static final String API_BASE = "https://dev.playback.example/api/meta/";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a cancel from any thread is seen by the main-thread check in deliver.
     */
    private volatile boolean cancelled = false;

    public MetaFetcher(Context context) {
    }

    /**
     * The metadata API URL of an online video from its play info (AppLog.encodePlayInfo), with
     * "/player/<id>" for a non-empty player id.
     */
    public static String specUrl(String playInfo, String playerId) {
        String url = API_BASE + playInfo;
        // For example, player id "p1" appends "/player/p1", while null or "" leaves the base URL
        // followed by the play info.
        return playerId != null && !playerId.isEmpty() ? url + "/player/" + playerId : url;
    }

    /**
     * The error code of a failed fetch. The HTTP status is checked before the cause, e.g. 404 with
     * an IOException cause gives 5122. Only a status outside 400..599 falls through to the cause.
     */
    public static int errorCode(int status, Throwable cause) {
        // For example, 503 gives 5123. An I/O failure, status -1 with an IOException, gives 5124.
        // A status such as 302 with no cause gives 5120.
        return status >= 400 && status < 500 ? 5122 : status >= 500 && status < 600 ? 5123
                : cause instanceof IOException ? 5124 : 5120;
    }

    public void fetch(final String url, final PlayRequest request, final Listener listener) {
        // Each call starts its own thread, so fetches are not queued and can finish in any order;
        // the request passed as tag tells them apart.
        new Thread(() -> get(url, request, listener), "MetaFetcher").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void get(String url, PlayRequest request, Listener listener) {
        final long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Authorization", "Bearer " + request.accessToken);
            con.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request and follows same-protocol redirects, so the final
            // URL is read only after it.
            final int status = con.getResponseCode();
            final String finalUrl = con.getURL().toString();
            // Any status other than 200 is a failure, 204 and 304 included; no body is read.
            if (status != 200) {
                deliver(() -> listener.onFetchFailed(request, status, finalUrl, null));
                return;
            }
            final String body;
            try (InputStream in = con.getInputStream()) {
                body = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
            // The elapsed time covers connecting, the response and reading the whole body.
            final long millis = System.currentTimeMillis() - start;
            deliver(() -> listener.onFetched(request, status, body, millis));
        } catch (IOException e) {
            // No response may exist here, so the status is -1 and the URL is the requested one;
            // errorCode then falls through to the cause and gives 5124.
            deliver(() -> listener.onFetchFailed(request, -1, url, e));
        } finally {
            if (con != null) {
                // Runs on every path, including the early return for a non-200 status.
                con.disconnect();
            }
        }
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            // Checked when the callback runs, not when it is posted, so a cancel made after
            // posting still stops it.
            if (!cancelled) {
                callback.run();
            }
        });
    }
}
