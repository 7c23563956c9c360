/*
 * Keeps one analytics session for a playback and posts its log entries over HTTP. The constructor
 * queues the registration POST, and log queues each entry on the same single-thread executor, so
 * registration always finishes before any entry is sent and entries leave in call order. If
 * registration fails, sessionId stays null and every later entry is silently skipped. sendStats,
 * logTrack and logEvent all go through log; buildStats builds the JSON that sendStats expects.
 * release stops new entries, while those already queued still run.
 */
package app.drm;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLog;

/**
 * Analytics session of one playback (not a media3 DRM session). The session registers itself
 * with the analytics endpoint and then posts its log entries there, in order, on its own thread;
 * entries are dropped when the registration or their own post fails.
 */
public class DrmSession {
    public static final String SESSIONS_URL = "https://analytics.playback.example/api/sessions";
    private static final String TAG = "DrmSession";

    /**
     * A single thread is what orders the work: registration first, then the log entries in the
     * order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled by onSecondPlayed and emptied by sendStats; it is atomic because the player thread
     * and the caller of sendStats can touch it at the same time.
     */
    private final AtomicInteger secondsPlayed = new AtomicInteger();
    /**
     * Written and read on the executor thread; volatile makes the value visible to any other
     * reader.
     */
    private volatile String sessionId;

    /** Thrown when no session can be made for a playback. */
    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @param registration the JSON body that registers the session; its answer names the session
     */
    public DrmSession(final String registration) {
        // Queued before any log call can be made, so it runs ahead of every entry.
        executor.execute(() -> {
            try {
                String answer = post(SESSIONS_URL, registration);
                // A non-200 answer from post gives null, and the session then stays unregistered.
                sessionId = answer == null ? null : new JSONObject(answer).getString("sessionId");
            } catch (IOException | JSONException e) {
                AppLog.warn(TAG, Log.getStackTraceString(new SessionException("not registered", e)));
            }
        });
    }

    /**
     * The stats object of {@link #sendStats}; the last six values are passed on as "extra".
     */
    public static Object buildStats(int bufferedVideo, int positionSec, int remainingSec, String playerState,
                                    int totalPlayed, int totalCovered, double rate, boolean buffering,
                                    boolean extra1, int extra2, int extra3, boolean extra4, boolean extra5,
                                    boolean extra6) throws JSONException {
        // The six extra flags and counts are sent in argument order as the array "extra", e.g.
        // [true, 3, 0, false, false, true].
        return new JSONObject()
                .put("bufferedVideo", bufferedVideo)
                .put("position", positionSec)
                .put("bufferedAhead", remainingSec)
                .put("state", playerState)
                .put("totalPlayed", totalPlayed)
                .put("totalCovered", totalCovered)
                .put("rate", rate)
                .put("buffering", buffering)
                .put("extra", new JSONArray().put(extra1).put(extra2).put(extra3).put(extra4).put(extra5).put(extra6));
    }

    /** Counts one second of continuous playback towards the next stats report. */
    public void onSecondPlayed(int second) {
        // The second argument is not used; each call adds exactly one.
        secondsPlayed.incrementAndGet();
    }

    /** Seconds played since the last stats report. */
    public int getBufferedVideo() {
        return secondsPlayed.get();
    }

    public void sendStats(String json) {
        // The count restarts at each report, so getBufferedVideo returns the seconds since the
        // last sendStats.
        secondsPlayed.set(0);
        log("stats", null, parse(json));
    }

    public void logTrack(String json) {
        log("track", null, parse(json));
    }

    public void logEvent(String name, String value) {
        log("event", name, value);
    }

    /** Entries already queued are still posted. */
    public void release() {
        // After this, log calls are rejected and dropped with a warning instead of throwing.
        executor.shutdown();
    }

    private void log(String type, String name, Object data) {
        // The time is taken when the entry is logged, not when it is posted, so a slow
        // registration does not shift entry times.
        final long time = System.currentTimeMillis();
        try {
            executor.execute(() -> {
                // With no session id, either from a failed registration or a non-200 answer, the
                // entry is dropped without any request.
                if (sessionId == null) {
                    return;
                }
                try {
                    JSONObject entry = new JSONObject().put("type", type).put("time", time).put("data", data);
                    if (name != null) {
                        entry.put("name", name);
                    }
                    post(SESSIONS_URL + "/" + sessionId + "/log", entry.toString());
                } catch (IOException | JSONException e) {
                    AppLog.warn(TAG, "log dropped: " + e);
                }
            });
        } catch (RejectedExecutionException e) {
            // execute throws RejectedExecutionException once release has shut the executor down.
            AppLog.warn(TAG, "released, " + type + " dropped");
        }
    }

    /**
     * Text that does not parse as a JSON object is passed on as the plain string, so a malformed
     * payload is still logged rather than lost.
     */
    private static Object parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return json;
        }
    }

    /** POSTs a JSON body; returns the answer of a 200, null for any other status. */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 counts as failure; the body is not read in that case.
            if (con.getResponseCode() != 200) {
                AppLog.warn(TAG, "analytics answered " + con.getResponseCode());
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }
}
