package meta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

import app.playback.PlayRequest;
import app.util.AppLog;

/**
 * GETs the metadata spec of one video with the request's access token, off the main thread.
 * The listener hears on the main thread, with the request as tag; nothing after cancel().
 */
public class MetaFetcher {

    public interface Listener {
        void onFetchFailed(Object tag, int status, String finalUrl, Throwable cause);

        void onFetched(Object tag, int statusCode, String body, long millis);
    }

    /** The metadata API, as SpecPreparer's VOD_BASE. */
    private static final String API_BASE = "https://dev.playback.example/api/meta/";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public MetaFetcher(Context context) {
    }

    /**
     * The metadata API URL of an online video (the URL SpecPreparer.fetchMeta builds), with
     * "/player/<id>" for a non-empty player id.
     */
    public static String specUrl(String playbackInfo, String playerId)
            throws UnsupportedEncodingException, JSONException {
        String url = API_BASE + AppLog.encodePlayInfo(playbackInfo);
        return playerId != null && !playerId.isEmpty() ? url + "/player/" + playerId : url;
    }

    /** The error code of a failed fetch, by SpecPreparer's rule: HTTP status first, then cause. */
    public static int errorCode(int status, Throwable cause) {
        return status >= 400 && status < 500 ? 5122 : status >= 500 && status < 600 ? 5123
                : cause instanceof IOException ? 5124 : 5120;
    }

    public void fetch(final String url, final PlayRequest request, final Listener listener) {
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
            final int status = con.getResponseCode();
            final String finalUrl = con.getURL().toString();
            if (status != 200) {
                deliver(() -> listener.onFetchFailed(request, status, finalUrl, null));
                return;
            }
            final String body;
            try (InputStream in = con.getInputStream()) {
                body = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
            final long millis = System.currentTimeMillis() - start;
            deliver(() -> listener.onFetched(request, status, body, millis));
        } catch (IOException e) {
            deliver(() -> listener.onFetchFailed(request, -1, url, e));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!cancelled) {
                callback.run();
            }
        });
    }
}
