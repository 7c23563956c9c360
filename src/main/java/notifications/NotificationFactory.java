/*
 * Builds the three kinds of download notification on one channel. The foreground one is recomputed
 * from the whole download list on each call, summing the sizes of the counted downloads into one
 * bar. Completed and failed ones are delegated to Media3's DownloadNotificationHelper with the
 * download's title.
 */
package notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.media3.exoplayer.R;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import app.download2.ErrorInfo;

import java.util.List;

/** The download notifications, on the channel "download_channel" that VdoDownloadService creates. */
public class NotificationFactory {
    static final String CHANNEL_ID = "download_channel";

    private final DownloadNotificationHelper helper;

    public NotificationFactory(Context context) {
        helper = new DownloadNotificationHelper(context, CHANNEL_ID);
    }

    /**
     * Progress of the queued and running downloads: a percentage when every size is known, else
     * an indeterminate bar; the title of the download when there is only one. "Downloads paused"
     * only when a download is paused (none yet, as when the service starts: no title).
     */
    public Notification buildForegroundNotification(Context context, List<ErrorInfo> downloads) {
        int active = 0;
        long total = 0;
        long downloaded = 0;
        boolean sizeKnown = true;
        String title = null;
        boolean paused = false;
        for (ErrorInfo info : downloads) {
            // Only states 0, 2 and 4 are counted; state 1 marks the list as paused but is not
            // counted itself.
            paused |= info.state == 1;
            if (info.state != 0 && info.state != 2 && info.state != 4) {
                continue;
            }
            active++;
            title = info.request.title;
            // One size of zero or less makes the whole bar indeterminate, even when the other
            // sizes are known.
            if (info.sizeBytes > 0) {
                total += info.sizeBytes;
                downloaded += info.downloadedBytes;
            } else {
                sizeKnown = false;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(active > 0 ? context.getString(R.string.exo_download_downloading)
                        : paused ? context.getString(R.string.exo_download_paused) : null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // With two or more counted downloads there is no text, since title only holds the last one
        // seen.
        if (active == 1) {
            builder.setContentText(title);
        }
        if (active > 0) {
            // Example: 50 of 200 bytes and 30 of 100 bytes give 80 * 100 / 300 = 26 percent, as
            // integer division rounds down.
            boolean determinate = sizeKnown && total > 0;
            builder.setProgress(100, determinate ? (int) (downloaded * 100 / total) : 0, !determinate);
        }
        return builder.build();
    }

    public Notification buildCompletedNotification(Context context, ErrorInfo info) {
        return helper.buildDownloadCompletedNotification(context, android.R.drawable.stat_sys_download_done, null,
                info.request.title);
    }

    public Notification buildFailedNotification(Context context, ErrorInfo info) {
        return helper.buildDownloadFailedNotification(context, android.R.drawable.stat_notify_error, null,
                info.request.title);
    }
}
