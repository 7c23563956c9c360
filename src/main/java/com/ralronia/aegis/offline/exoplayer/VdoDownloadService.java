/*
 * Runs media3 downloads as a service, taking the shared DownloadManager and the notification
 * factory from OfflineStoreProvider. Progress appears in a foreground notification built from all
 * current downloads. A listener attached to the manager posts a separate notification for each
 * download that completes or fails. Whether a foreground notification is used is decided when the
 * instance is constructed, from the process importance at that moment.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.util.NotificationUtil;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import app.download2.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import notifications.NotificationFactory;

import app.offline.download.OfflineStoreProvider;

import com.ralronia.aegis.R;

/*download service*/
public class VdoDownloadService extends DownloadService {

  public VdoDownloadService() {
    // Uses foreground notification id 1 when the process is foreground or visible, otherwise no
    // foreground notification. The notification updates every 1000 ms on channel
    // "download_channel", named by channelName, with description resource 0.
    super(isAppInForeground() ? 1 : FOREGROUND_NOTIFICATION_ID_NONE,
        1000L, "download_channel",
        R.string.channelName,
        0);
  }

  // true when the app process is in the foreground or visible
  private static boolean isAppInForeground() {
    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(appProcessInfo);
    return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
        appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
  }

  @NonNull
  @Override
  protected PlatformScheduler getScheduler() {
    // Job id 1 for the JobScheduler-based scheduler that media3 uses to resume downloads.
    return new PlatformScheduler(this, 1);
  }

  @NonNull
  @Override
  protected DownloadManager getDownloadManager() {
    DownloadManager downloadManager = OfflineStoreProvider.getDownloadManagerInstance(this);
    NotificationFactory notificationProvider = OfflineStoreProvider.getNotificationFactory(this);
    // Each call attaches a new listener whose ids start at 2, above the foreground id 1, so result
    // notifications never replace the progress notification.
    downloadManager.addListener(new NotificationListener(this, notificationProvider, 2));
    return downloadManager;
  }

  @NonNull
  @Override
  protected Notification getForegroundNotification(@NonNull List<Download> downloads, int notMetRequirements) {
    /* the notification is built from the downloads passed, one ErrorInfo instance for each download */
    List<ErrorInfo> downloadInfos = new ArrayList<>();
    for (Download download : downloads) {
      downloadInfos.add(ErrorInfo.fromRecord(download));
    }
    return OfflineStoreProvider.getNotificationFactory(this).buildForegroundNotification(this, downloadInfos);
  }

  private static final class NotificationListener implements DownloadManager.Listener {
    private final Context context;
    private final NotificationFactory notificationProvider;
    /**
     * Incremented after each post, so results stack instead of replacing one another: the first
     * finished download uses id 2, the next uses 3.
     */
    private int notificationId;

    public NotificationListener(Context context, NotificationFactory notificationHelper, int notificationId) {
      this.context = context.getApplicationContext();
      this.notificationProvider = notificationHelper;
      this.notificationId = notificationId;
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
      ErrorInfo downloadInfo = ErrorInfo.fromRecord(download);
      Notification notification;
      // Only completed and failed states post a notification; queued, downloading, stopped and
      // other states return without one.
      if (download.state == Download.STATE_COMPLETED) {
        notification = this.notificationProvider.buildCompletedNotification(context, downloadInfo);
      } else if (download.state == Download.STATE_FAILED) {
        notification = this.notificationProvider.buildFailedNotification(context, downloadInfo);
      } else {
        return;
      }
      NotificationUtil.setNotification(context, notificationId++, notification);
    }
  }
}
