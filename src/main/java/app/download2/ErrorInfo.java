/*
 * Turns a media3 Download, or the SDK's own knowledge of a request, into an immutable record of
 * one download for SDK callers. fromRecord reads everything from the media3 download, including
 * the JSON its request data carries, and maps media3 states to the SDK's 0 to 6 codes through
 * toState. The create, withPauseState and withResumeState factories build records that media3
 * never saw or whose state the SDK sets itself. Only create can fill details; every other path
 * leaves it null.
 */
package app.download2;

import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;

import app.media.ContentInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK view of one download: its media info and state (0 queued, 1 paused, 2 downloading,
 * 3 removing, 4 restarting, 5 completed, 6 failed), reason, sizes and times.
 */
public final class ErrorInfo {
    public final ContentInfo request;
    /**
     * The raw request data; fromRecord stores download.request.data here unchanged, so it is the
     * same JSON text its title and flags were read from.
     */
    public final byte[] bytes;
    /**
     * One of the SDK codes 0 to 6 in the class comment, never a raw media3 state.
     */
    public final int state;
    /**
     * For a failed download the media3 failure reason, otherwise the media3 stop reason, as chosen
     * in fromRecord.
     */
    public final int reason;
    /**
     * -1 (C.LENGTH_UNSET) while the total length is unknown.
     */
    public final long sizeBytes;
    public final long downloadedBytes;
    public final long startTime;
    public final long updateTime;
    public final boolean savedOffline;
    public final String path;
    /** JSON text {"message", "httpStatus"} of a failure reported before media3 took the download, or null */
    public final String details;

    /**
     * Records made through this constructor never carry details.
     */
    public ErrorInfo(ContentInfo request, byte[] bytes, int state, int reason, long sizeBytes, long downloadedBytes,
                     long startTime, long updateTime, boolean savedOffline, String path) {
        this(request, bytes, state, reason, sizeBytes, downloadedBytes, startTime, updateTime, savedOffline, path, null);
    }

    private ErrorInfo(ContentInfo request, byte[] bytes, int state, int reason, long sizeBytes, long downloadedBytes,
                      long startTime, long updateTime, boolean savedOffline, String path, String details) {
        this.request = request;
        this.bytes = bytes;
        this.state = state;
        this.reason = reason;
        this.sizeBytes = sizeBytes;
        this.downloadedBytes = downloadedBytes;
        this.startTime = startTime;
        this.updateTime = updateTime;
        this.savedOffline = savedOffline;
        this.path = path;
        this.details = details;
    }

    /**
     * Reads a media3 download and the JSON its request carries (title, description,
     * "saved_offline", "localStorageFolder"). The size is -1 while unknown, except that a completed
     * download reports what it downloaded; the reason is the failure reason of a failed download,
     * else its stop reason.
     */
    public static ErrorInfo fromRecord(Download download) {
        // Request data that is not a JSON object is not an error: the download is still reported,
        // with null title, description and path and savedOffline false.
        JSONObject data;
        try {
            data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        // Type 2 is the offline-file kind of ContentInfo; the duration is not known from the
        // request, so it is 0.
        ContentInfo info = new ContentInfo(2, download.request.id, data.optString("title", null),
                data.optString("description", null), 0);
        // Example: a completed download whose contentLength is still unset and which downloaded
        // 5000 bytes reports sizeBytes 5000; the same download while downloading reports -1.
        long size = download.contentLength;
        if (size == C.LENGTH_UNSET && download.state == Download.STATE_COMPLETED) {
            size = download.getBytesDownloaded();
        }
        // Only failed downloads have a meaningful failure reason, so every other state reports the
        // stop reason instead.
        int reason = download.state == Download.STATE_FAILED ? download.failureReason : download.stopReason;
        return new ErrorInfo(info, download.request.data, toState(download.state), reason, size,
                download.getBytesDownloaded(), download.startTimeMs, download.updateTimeMs,
                data.optBoolean("saved_offline"), data.optString("localStorageFolder", null));
    }

    /** The SDK state of a media3 download state. */
    static int toState(int downloadState) {
        // STATE_QUEUED and any state not listed fall through to 0 (queued).
        switch (downloadState) {
            case Download.STATE_STOPPED: return 1;
            case Download.STATE_DOWNLOADING: return 2;
            case Download.STATE_REMOVING: return 3;
            case Download.STATE_RESTARTING: return 4;
            case Download.STATE_COMPLETED: return 5;
            case Download.STATE_FAILED: return 6;
            default: return 0;
        }
    }

    /** A record made by the SDK itself, e.g. for a download that failed before it was queued. */
    public static ErrorInfo create(ContentInfo request, byte[] bytes, int reason, String detailsJson, long timeMs,
                                   long sizeBytes, long downloadedBytes, int state, String path, boolean savedOffline) {
        // The record is made at a single moment, so timeMs serves as both its start time and its
        // update time.
        return new ErrorInfo(request, bytes, state, reason, sizeBytes, downloadedBytes, timeMs, timeMs, savedOffline,
                path, detailsJson);
    }

    /**
     * Takes the state as given, usually paused (1); the path is always null.
     */
    public static ErrorInfo withPauseState(ContentInfo request, byte[] bytes, int state, int reason, long sizeBytes,
                                           long downloadedBytes, long startTime, long updateTime, boolean savedOffline) {
        return new ErrorInfo(request, bytes, state, reason, sizeBytes, downloadedBytes, startTime, updateTime,
                savedOffline, null);
    }

    /** The record of a resumed download: downloading again. */
    public static ErrorInfo withResumeState(ContentInfo request, byte[] bytes, int reason, long sizeBytes,
                                            long downloadedBytes, long startTime, long updateTime, boolean savedOffline) {
        // Always state 2 (downloading), whatever the record held before; the path is null.
        return new ErrorInfo(request, bytes, 2, reason, sizeBytes, downloadedBytes, startTime, updateTime,
                savedOffline, null);
    }
}
