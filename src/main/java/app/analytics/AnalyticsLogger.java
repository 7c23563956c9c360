/*
 * Formats download events and errors as single lines in the app log through one shared instance;
 * nothing else is stored.
 */
package app.analytics;

import android.content.Context;

import androidx.media3.exoplayer.offline.Download;

import app.download.DlServiceSpec;
import app.download2.DownloadSelection;
import app.download2.ErrorInfo;
import app.util.AppLog;

/** Download analytics; kept in the local log. */
public final class AnalyticsLogger {
    private static final String TAG = "DownloadAnalytics";
    private static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public static AnalyticsLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, Download download, String event, DownloadSelection selection) {
        // Each line holds the event, the request id, the state, bytes downloaded over content
        // length, and the selection's media id when a selection is given.
        AppLog.info(TAG, event + " " + download.request.id + " state " + download.state + " "
                + download.getBytesDownloaded() + "/" + download.contentLength
                + (selection != null ? " for " + selection.selection.item.mediaId : ""));
    }

    public void logError(Context context, ErrorInfo info, String event, DlServiceSpec spec,
                         DownloadSelection selection, String downloadDir) {
        // A null request logs "null" as the id, and a null spec appends "(no spec)".
        AppLog.info(TAG, event + " " + (info.request != null ? info.request.mediaId : null) + " reason "
                + info.reason + " " + info.details + " dir " + downloadDir + (spec == null ? " (no spec)" : ""));
    }
}
