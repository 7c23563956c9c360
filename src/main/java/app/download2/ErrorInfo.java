package app.download2;

import app.media.ContentInfo;

/**
 * SDK view of one download: its media info and state (5 completed, 6 failed), sizes and times.
 */
public final class ErrorInfo {
    public final ContentInfo request;
    public final byte[] bytes;
    public final int state;
    public final int reason;
    public final long sizeBytes;
    public final long downloadedBytes;
    public final long startTime;
    public final long updateTime;
    public final boolean savedOffline;
    public final String path;

    public ErrorInfo(ContentInfo request, byte[] bytes, int state, int reason, long sizeBytes, long downloadedBytes,
                     long startTime, long updateTime, boolean savedOffline, String path) {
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
    }
}
