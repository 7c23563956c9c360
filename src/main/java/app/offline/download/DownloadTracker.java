/*
 * Tracks media downloads for offline playback on top of a Media3 DownloadManager: it mirrors each
 * download it hears about into a URI-keyed map, answers filtered queries against that map, and
 * forwards changes to registered listeners. Starting a download creates a DownloadStarter that
 * prepares a DownloadHelper, may fetch an offline DRM license on a background task, builds JSON
 * metadata and a track selection, and then hands the request to the download service. Removal
 * deletes the poster and caption files named in the request data before a DownloadManager drops
 * the download. While at least one listener is registered, a main-thread handler re-polls the
 * current downloads every second and re-announces each one.
 */
package app.offline.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseIOException;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import app.analytics.AnalyticsLogger;
import app.download.DlServiceSpec;
import app.download.DownloadException;
import app.download.RequestFactory;
import app.download2.DownloadOptions;
import app.download2.DownloadSelection;
import app.download2.ErrorInfo;
import app.model.SubtitleTrack;
import app.media.TrackInfo;
import app.playback.util.PlaybackUtils;
import app.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download map, the listener set and the polling state are shared by the DownloadManager
 * callbacks, the polling handler and the starter.
 */
public class DownloadTracker {

  private static final String TAG = "DownloadTracker";

  /**
   * Records arrive converted to ErrorInfo; onDownloadIdsChanged receives the media ids matched by
   * the latest getDownloads or getDownloadsWithFlag call, and onFailed is raised by
   * DownloadStarter before a request reaches the service.
   */
  public interface Listener {
    void onDownloadChanged(app.download2.ErrorInfo download, Exception reason);
    void onDownloadRemoved(app.download2.ErrorInfo download);
    void onDownloadIdsChanged(Set<String> downloads);

    void onFailed(String contentId, ErrorInfo error);
  }

  private final Context context;
  /**
   * Default selection parameters for the context; selectTracks adds its overrides to a builder
   * made from these.
   */
  private final DefaultTrackSelector.Parameters trackSelectorParameters;

  /**
   * Copy-on-write, so a listener can add or remove listeners from inside a callback while another
   * loop iterates the set.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  /**
   * Known downloads keyed by request URI, filled from the index at construction and then kept
   * current by downloadListener; two requests with the same URI share one entry, and the later one
   * wins.
   */
  private final ConcurrentHashMap<Uri, Download> downloads;
  private final DownloadIndex downloadIndex;
  private final AnalyticsLogger analyticsLogger;

  private final DataSource.Factory dataSourceFactory;
  private final Handler mainHandler;

  /**
   * True while the one-second poll loop is active; startPolling sets it and stopPolling clears it.
   */
  private boolean refreshing;
  /**
   * Set by each startDownload call; it decides whether an offline license is fetched and attached
   * to the request, and the starter reads it when the download is actually built.
   */
  private boolean useLocalStorage = true;
  /**
   * Starter from the most recent startDownload call; its selection is attached to downloadChanged
   * analytics events.
   */
  private DownloadStarter starter;
  private Class<? extends DownloadService> serviceClass;

  protected DownloadTracker(
      Context context,
      DataSource.Factory dataSourceFactory,
      DownloadManager downloadManager) {
    // The application context is kept, so the tracker does not hold on to an activity.
    this.context = context.getApplicationContext();
    this.dataSourceFactory = dataSourceFactory;
    this.listeners = new CopyOnWriteArraySet<>();
    this.downloads = new ConcurrentHashMap<>();
    this.analyticsLogger = AnalyticsLogger.getInstance();
    this.downloadIndex = downloadManager.getDownloadIndex();
    this.trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context);
    this.mainHandler = new Handler(Looper.getMainLooper());
    // downloadListener is a field initializer, so it is already set when this line runs, and
    // changes reported during the index load still reach the map.
    downloadManager.addListener(downloadListener);
    // load the download index asynchronously
    AsyncTask.execute(this::loadDownloadIndex);
  }

  /**
   * Bridges DownloadManager events into the map and out to listeners; removeDownloadFromService
   * also registers it on per-request managers.
   */
  private final DownloadManager.Listener downloadListener =
      new DownloadManager.Listener() {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
          // A re-issued request with the same URI replaces the earlier record.
          downloads.put(download.request.uri, download);
          for (Listener listener : listeners) {
            listener.onDownloadChanged(ErrorInfo.fromRecord(download), finalException);
          }
          // The latest starter's selection is attached to every change event, whichever download
          // it concerns.
          analyticsLogger.logEvent(context, download, "downloadChanged", starter != null ? starter.request : null);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
          downloads.remove(download.request.uri);
          for (Listener listener : listeners) {
            listener.onDownloadRemoved(ErrorInfo.fromRecord(download));
          }
          analyticsLogger.logEvent(context, download, "downloadRemoved", null);
        }
      };

  public Class<? extends DownloadService> getServiceClass() {
    return serviceClass;
  }

  /**
   * Returns every tracked download, or only those whose state appears in downloadStatus, then
   * narrows the result to the given media ids. A null downloadIds means no id filter, while an
   * empty array matches nothing. As a side effect, listeners receive the matched ids. Example:
   * status {STATE_COMPLETED} and ids {"a"}, with completed downloads "a" and "b", returns only "a"
   * and reports {"a"}.
   */
  public List<app.download2.ErrorInfo> getDownloads(String[] downloadIds, int[] downloadStatus) {
    // figure out which part of the download queue to query
    final ConcurrentHashMap<Uri, Download> downloadSet;
    // An empty status array counts as no filter, the same as null.
    if (downloadStatus != null && downloadStatus.length > 0) {
      downloadSet = getDownloadsByType(downloadStatus);
    } else {
      downloadSet = downloads;
    }

    final List<app.download2.ErrorInfo> downloadList = new ArrayList<>();
    final Set<String> downloadIdSet = new HashSet<>();

    for (Map.Entry<Uri, Download> entry : downloadSet.entrySet()) {
      Download dl = entry.getValue();
      app.download2.ErrorInfo ei = ErrorInfo.fromRecord(dl);

      // filter on download ids if required
      if (downloadIds != null) {
        // The id array is wrapped again for each entry, and contains is a linear scan.
        List<String> idList = Arrays.asList(downloadIds);
        if (!idList.contains(ei.request.mediaId)) {
          continue;
        }
      }

      downloadList.add(ei);
      // This is a set, so two downloads with the same media id are reported once, while both stay
      // in the returned list.
      downloadIdSet.add(ei.request.mediaId);
    }

    // notify the listeners of the available download ids
    if (listeners != null) {
      for (Listener listener : listeners) {
        listener.onDownloadIdsChanged(downloadIdSet);
      }
    }

    return downloadList;
  }

  /**
   * Works like getDownloads but also keeps only records whose savedOffline flag equals the
   * argument; a null or empty status array means all states.
   */
  public List<ErrorInfo> getDownloadsWithFlag(String[] mediaIds, int[] downloadStatus, boolean savedOffline) {
    ConcurrentHashMap<Uri, Download> downloadSet = getDownloadsByType(downloadStatus);

    List<ErrorInfo> downloadList = new ArrayList<>();
    Set<String> downloadIdSet = new HashSet<>();

    for (Map.Entry<Uri, Download> entry : downloadSet.entrySet()) {
      Download dl = entry.getValue();
      ErrorInfo ei = ErrorInfo.fromRecord(dl);

      // This check runs before the id filter; isAlreadyDownloaded calls this method with
      // savedOffline true.
      if (ei.savedOffline != savedOffline) {
        continue;
      }
      // consider mediaId filter
      if (mediaIds != null) {
        List<String> idList = Arrays.asList(mediaIds);
        if (!idList.contains(ei.request.mediaId)) {
          continue;
        }
      }

      downloadList.add(ei);
      downloadIdSet.add(ei.request.mediaId);
    }

    if (listeners != null) {
      for (Listener listener : listeners) {
        listener.onDownloadIdsChanged(downloadIdSet);
      }
    }

    return downloadList;
  }

  /**
   * Builds a new map of the downloads whose ErrorInfo state equals any listed status, making one
   * full pass over downloads per status; a record that matches twice is simply put again under the
   * same URI. With no statuses it returns the live map itself rather than a copy, so callers then
   * see concurrent updates.
   */
  private ConcurrentHashMap<Uri, Download> getDownloadsByType(int[] downloadStatus) {
    ConcurrentHashMap<Uri, Download> downloadSet = new ConcurrentHashMap<>();
    if (downloadStatus != null && downloadStatus.length > 0) {
      for (int dls : downloadStatus) {
        for (Map.Entry<Uri, Download> download : downloads.entrySet()) {
          Download dl = download.getValue();
          ErrorInfo ei = ErrorInfo.fromRecord(dl);

          // add record if the status matches
          if (ei.state == dls) {
            downloadSet.put(dl.request.uri, dl);
          }
        }
      }
    } else {
      downloadSet = downloads;
    }
    return downloadSet;
  }

  /**
   * Reads from the persistent index rather than the in-memory map, so it can find records the map
   * has not loaded yet; it returns null for an unknown id.
   */
  public Download getDownload(String id) throws IOException {
    return downloadIndex.getDownload(id);
  }

  /**
   * Adding the first listener starts the poll loop, and later additions leave it running.
   */
  public void addListener(Listener listener) {
    Preconditions.checkNotNull(listener);
    listeners.add(listener);

    if (!refreshing) {
      startPolling();
    }
  }

  /**
   * Starts the asynchronous flow for one media item. A non-failed record for the item's URI is
   * removed first, then a DownloadStarter is created, which starts preparing the helper at once.
   * The item needs a localConfiguration, because its URI is read directly.
   */
  public void startDownload(MediaItem request, RenderersFactory renderersFactory,
      DownloadSelection downloadRequest, boolean useLocalStorage) {

    // set the flag to use local storage or not
    this.useLocalStorage = useLocalStorage;

    Download record = downloads.get(request.localConfiguration.uri);
    // an existing download that has not failed is removed before starting again
    if (record != null && record.state != Download.STATE_FAILED) {
      try {
        removeDownload(record.request.id);
      } catch (IOException ex) {
        // A removal failure is only logged, and the new download still starts.
        AppLog.error(TAG, Log.getStackTraceString(ex));
      }
    }
    DownloadHelper downloadHelper =
        DownloadHelper.forMediaItem(context, request, renderersFactory, dataSourceFactory);
    // Replacing starter drops the tracker's reference to any earlier starter, but that starter's
    // helper callbacks can still arrive.
    starter = new DownloadStarter(downloadHelper, downloadRequest);
  }

  /**
   * Removing the last listener stops polling and clears every pending message on mainHandler.
   */
  public void removeListener(Listener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
    if (refreshing && listeners.isEmpty()) {
      stopPolling();
    }
  }

  /**
   * Removes one download by media id. Poster and caption files are deleted first using the
   * in-memory record, then the index record decides which manager removes the download; an id
   * unknown to the index returns after the file deletion. A download whose stored path lies under
   * the offline root goes through the shared manager at once, and any other goes through a
   * per-request manager posted to the main thread.
   */
  public void removeDownload(String mediaId) throws IOException {

    deleteLocalFiles(mediaId);

    // The media id serves as the download id, which matches startDownloadService, because it
    // builds requests with the media id as their id.
    Download dl = getDownload(mediaId);
    if (dl == null) {
      return;
    }
    // downloads stored under the root directory are removed through the shared manager
    ErrorInfo downloadInfo = ErrorInfo.fromRecord(dl);
    // This is a plain substring test against the root directory's absolute path.
    if (downloadInfo.path != null && downloadInfo.path.contains(OfflineStoreProvider
        .getRootDirectory(context).getAbsolutePath())) {
      DownloadManager manager = OfflineStoreProvider.getDownloadManagerInstance(context);
      manager.removeDownload(mediaId);
      return;
    }

    // otherwise remove it through a manager for this request, on the main thread
    Handler handler = new Handler(Looper.getMainLooper());
    // removeDownload has already returned by the time this runs, and the per-request manager is
    // obtained on the main thread.
    handler.post(() -> {
      removeDownloadFromService(dl, mediaId);
    });
  }

  /**
   * downloadListener is added to the per-request manager so that its removal event reaches the map
   * and the listeners.
   */
  private void removeDownloadFromService(Download dl, String mediaId) {
    DownloadManager manager = OfflineStoreProvider.getDownloadManager(context, dl.request);
    manager.addListener(downloadListener);
    manager.removeDownload(mediaId);
  }

  /**
   * Deletes the poster and caption files recorded for the first download whose media item id
   * matches, then stops. The poster path comes from the JSON request data written by
   * buildMetadataJson; a malformed or absent posterPath is logged, and caption deletion still
   * runs.
   */
  private void deleteLocalFiles(String mediaId) {
    for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
      Download dl = entry.getValue();
      if(!dl.request.toMediaItem().mediaId.equals(mediaId)) {
        continue;
      }
      try {
        JSONObject data = new JSONObject(new String(dl.request.data, Charsets.UTF_8));
        String posterPath = data.getString("posterPath");
        // File.delete returns false when the file does not exist, so nothing is logged in that
        // case.
        if (new File(posterPath).delete()) {
          AppLog.info(TAG, String.format("Poster for mediaId %s is deleted", mediaId));
        }
      } catch (JSONException e) {
        AppLog.error(TAG, Log.getStackTraceString(e));
      }

      List<String> captionPaths = OfflineStoreProvider.getCaptionPaths(dl.request);
      for (String captionPath : captionPaths) {
        String captionName = Uri.parse(captionPath).getLastPathSegment();
        if (new File(captionPath).delete()) {
          AppLog.info(TAG, String.format("Caption %s for mediaId %s is deleted", captionName, mediaId));
        }
      }
      // Only the first matching download is handled.
      break;
    }
  }

  /**
   * Clearing the stop reason through the download service lets the download continue; the last
   * argument asks for a foreground service start only while the app is in the foreground.
   */
  public void resumeDownload(String id) {
    DownloadService.sendSetStopReason(context, VdoDownloadService.class, id,
        Download.STOP_REASON_NONE, PlaybackUtils.INSTANCE.isAppInForeground());
  }

  /**
   * Sets a non-zero stop reason, which halts the download until resumeDownload clears it.
   */
  public void pauseDownload(String id) {
    DownloadService.sendSetStopReason(context, VdoDownloadService.class, id,
        1, PlaybackUtils.INSTANCE.isAppInForeground());
  }

  /** fetches offline drm license asynchronously */
  private static final class LicenseFetchTask extends AsyncTask<Void, Void, Void> {

    private final app.download.DownloadRequest request;
    private final DownloadStarter starter;
    private final DownloadHelper helper;

    /**
     * The fetcher callback writes these on the background thread, and onPostExecute reads them on
     * the main thread after doInBackground returns.
     */
    private byte[] licenseBytes;
    /**
     * Weak, so the task does not keep the context alive; the tracker passes its application
     * context.
     */
    private WeakReference<Context> contextRef;
    private DownloadException licenseError = null;
    private String annotation = null;

    public LicenseFetchTask(Context context, app.download.DownloadRequest request, DownloadStarter starter,
        DownloadHelper helper) {
      this.contextRef = new WeakReference<>(context);
      this.request = request;
      this.starter = starter;
      this.helper = helper;
    }

    /**
     * An error takes precedence over a key set id; when the callback set neither, the starter is
     * not called and no download starts.
     */
    private void dispatchResult() {
      if (licenseError != null) {
        starter.onLicenseError(licenseError);
        return;
      }
      if (licenseBytes != null) {
        starter.onLicenseFetched(helper, licenseBytes, annotation);
      }
      // release context reference
      contextRef = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Results are captured in the callback fields and read only after doInBackground returns.
      LicenseFetcher licenseFetcher =
          new LicenseFetcher(contextRef.get(), request, new LicenseFetcher.Callback() {
            @Override
            public void onError(DownloadException exception) {
              licenseError = exception;
            }

            @Override
            public void onSuccess(byte[] offlineLicenseKeySetId, String annotationCode) {
              licenseBytes = offlineLicenseKeySetId;
              annotation = annotationCode;
            }
          });
      licenseFetcher.fetch();
      return null;
    }

    /**
     * AsyncTask runs this on the main thread, so the starter continues there.
     */
    @Override
    protected void onPostExecute(Void result) {
      // dispatch result to download tracker on main thread
      dispatchResult();
    }
  }

  /**
   * Drives one download from helper preparation to the service request. onPrepared chooses between
   * a plain start, a license fetch first, or failure, and startDownloadTracks builds the metadata,
   * selects tracks, sends the request and registers the poster and caption fetches with a
   * DownloadWatcher.
   */
  private final class DownloadStarter
      implements DownloadHelper.Callback, DownloadWatcher.Listener {

    private final DownloadHelper downloadHelper;
    public final DownloadSelection request;
    DownloadWatcher downloadWatcher;
    private String annotation;
    /**
     * Offline key set id from LicenseFetchTask; it is attached to the request only when
     * useLocalStorage is true.
     */
    private byte[] licenseData;
    /**
     * Built in onPrepared, serialized into the metadata as dlspec, and passed to analytics on
     * failure.
     */
    private DlServiceSpec downloadSpec;
    private LicenseFetchTask licenseTask;

    /**
     * Preparation starts in the constructor, so creating a starter is enough to begin the whole
     * flow.
     */
    public DownloadStarter(DownloadHelper downloadHelper, final DownloadSelection downloadRequest) {
      this.downloadWatcher = new DownloadWatcher();
      this.downloadHelper = downloadHelper;
      this.request = downloadRequest;
      downloadHelper.prepare(this);
      downloadWatcher.setListener(this);
    }

    /**
     * With no DRM format among the prepared tracks the download starts at once. With DRM it needs
     * API 18 or later and scheme data in the manifest; it then builds a request and either fetches
     * the offline license, when storage is local, or starts directly.
     */
    @Override
    public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {

      // check for drm format
      Format drmFormat = findDrmFormat(helper);
      if (drmFormat == null) {
        try {
          downloadSpec = buildDownloadSpec(request);
          startDownloadTracks(helper);
        } catch (JSONException ex) {
          AppLog.error(TAG, Log.getStackTraceString(ex));
        }
        return;
      }

      // error out if API < 18
      if (Util.SDK_INT < 18) {
        // This path and the scheme-data check below return without reportFailure, so listeners get
        // no onFailed for them.
        Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18");
        return;
      }

      // error out when the manifest carries no DRM scheme data
      if (!hasDrmData(drmFormat.drmInitData)) {
        Log.e(TAG, "Downloading content where DRM scheme data is not located in the manifest is "
            + "not supported");
        return;
      }

      // the offline license is fetched up front only when the download is kept in local storage
      try {
        // A failure here is only logged, and the code continues with whatever downloadSpec holds.
        downloadSpec = buildDownloadSpec(request);
      } catch (JSONException ex) {
        AppLog.error(TAG, Log.getStackTraceString(ex));
      }
      app.download.DownloadRequest downloadRequest = null;
      try {
        RequestFactory factory = new RequestFactory(downloadSpec, request.selection.item.mediaId);
        downloadRequest = factory.toRequest();
      } catch(JSONException | NullPointerException ex) {
        AppLog.error(TAG, Log.getStackTraceString(ex));
        // reportFailure leaves httpStatus out of the details when it is not positive, as with -1
        // here.
        reportFailure(1005, -1,
                "Invalid spec: " + ex.getClass().getSimpleName());
        return;
      }

      // The license is fetched off the main thread, and onLicenseFetched resumes with
      // startDownloadTracks.
      if (useLocalStorage) {
        licenseTask = new LicenseFetchTask(context, downloadRequest, this, helper);
        licenseTask.execute();
      } else {
        try {
          startDownloadTracks(helper);
        } catch (JSONException ex) {
          AppLog.error(TAG, Log.getStackTraceString(ex));
        }
      }
    }

    /**
     * Live content gets its own message; any other preparation error is reported with the generic
     * one.
     */
    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
      String tmsg = "Failed to start download";
      if (e instanceof DownloadHelper.LiveContentUnsupportedException) {
        tmsg = "Downloading live content unsupported";
      }
      AppLog.error(TAG, tmsg);
      reportFailure(1001, -1, tmsg);
    }

    /**
     * Called by the DownloadWatcher registered in startDownloadTracks; it re-announces the first
     * tracked download with this media id and does nothing when there is none.
     */
    @Override
    public void onContentChanged(String mediaId) {
      Download dlRecord = null;
      for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
        Download dl = entry.getValue();
        if(!dl.request.toMediaItem().mediaId.equals(mediaId)) {
          continue;
        }
        dlRecord = entry.getValue();
        break;
      }
      if (dlRecord != null) {
        for (Listener listener : listeners) {
          listener.onDownloadChanged(ErrorInfo.fromRecord(dlRecord), null);
        }
        analyticsLogger.logEvent(context, dlRecord, "downloadChanged", null);
      }
    }

    /**
     * Only audio and video track ids go into "tids", so selected text tracks are left out.
     * trackIndices index info.tracks.
     */
    private DlServiceSpec buildDownloadSpec(DownloadSelection request) throws JSONException {
      DownloadOptions info = request.selection.item;

      JSONObject extras = new JSONObject();

      JSONArray vtid = new JSONArray();
      // Each index must fall within info.tracks, otherwise an ArrayIndexOutOfBoundsException
      // escapes.
      int overrides[] = request.selection.trackIndices;
      for (int overrideIndex : overrides) {
        TrackInfo trackInfo = info.tracks[overrideIndex];
        switch (trackInfo.type) {
          case C.TRACK_TYPE_AUDIO:
          case C.TRACK_TYPE_VIDEO:
            vtid.put(trackInfo.id);
            break;
        }
      }
      // Example: indices {0, 2}, where track 0 is video "v1" and track 2 is text "t1", give tids
      // ["v1"].
      extras.put("tids", vtid);

      // Each media item is stored in its own subfolder of storageDir.
      String location = request.storageDir + File.separator + info.mediaId;
      String metadata = info.metadata;
      // The access key is merged into the metadata as snv_ak; metadata that is not valid JSON
      // throws JSONException to the caller.
      if (request.accessKey != null) {
        JSONObject metaAsJSON = null;
        if (metadata != null) {
          metaAsJSON = new JSONObject(metadata);
        } else {
          metaAsJSON = new JSONObject();
        }
        metaAsJSON.put("snv_ak", request.accessKey);
        metadata = metaAsJSON.toString();
      }

      DlServiceSpec.SpecBuilder builder =
          new DlServiceSpec.SpecBuilder(info.mediaId, location, "dash", info.playbackParams,
              info.manifestUrl, info.licenseUrl, metadata, extras.toString());
      builder.putPosition(0, info.posterUrl);
      return builder.build();
    }

    /**
     * True when any tracked download with this media id has savedOffline set; the query also
     * notifies listeners of the matched ids.
     */
    private boolean isAlreadyDownloaded(String mediaId) {
      String[] mediaIdArray = new String[]{ mediaId };
      List<ErrorInfo> downloadedList = getDownloadsWithFlag(mediaIdArray, null, true);
      return !downloadedList.isEmpty();
    }

    /**
     * The helper is released right after the request is sent, so it must not be used afterward.
     */
    private void startDownloadService(DownloadHelper downloadHelper, String id, JSONObject data) {
      DownloadRequest dlr = buildDownloadRequest(downloadHelper, id, data);

      DownloadService.sendAddDownload(context, VdoDownloadService.class, dlr,
          PlaybackUtils.INSTANCE.isAppInForeground());
      downloadHelper.release();
    }

    private DownloadRequest buildDownloadRequest(DownloadHelper downloadHelper, String id, JSONObject data) {
      // The metadata JSON is carried as UTF-8 request data, and deleteLocalFiles later reads
      // posterPath from it.
      DownloadRequest dlr = downloadHelper.getDownloadRequest(id, data.toString().getBytes(Charsets.UTF_8));
      // if using local storage then attach the offline license key set id
      if (useLocalStorage) {
        // licenseData is null when no license was fetched, for example on the non-DRM path.
        dlr = dlr.copyWithKeySetId(licenseData);
      }
      return dlr;
    }

    /**
     * True only if at least one scheme entry carries data; null init data or zero entries give
     * false.
     */
    private boolean hasDrmData(DrmInitData initData) {
      if (initData == null) {
        return false;
      }
      for (int i = 0; i < initData.schemeDataCount; i++) {
        if (initData.get(i).hasData()) {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns the first format carrying DRM init data across all periods, renderers, groups and
     * tracks, or null when no format has any.
     */
    private Format findDrmFormat(DownloadHelper helper) {
      for (int i = 0; i < helper.getPeriodCount(); i++) {
        MappingTrackSelector.MappedTrackInfo period = helper.getMappedTrackInfo(i);
        for (int j = 0; j < period.getRendererCount(); j++) {
          TrackGroupArray trackGroups = period.getTrackGroups(j);
          for (int k = 0; k < trackGroups.length; k++) {
            TrackGroup trackGroup = trackGroups.get(k);
            for (int l = 0; l < trackGroup.length; l++) {
              Format format = trackGroup.getFormat(l);
              if (format.drmInitData != null) {
                return format;
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * Replaces the period-0 selection with one override per selected track; later periods keep the
     * helper's own selection.
     */
    private void selectTracks(DownloadHelper helper) {
      final int UNSET_INDEX = -1;

      // the selection is built on period #0 and applied to it
      helper.clearTrackSelections(0);
      MappingTrackSelector.MappedTrackInfo period0 = helper.getMappedTrackInfo(0);

      DefaultTrackSelector.Parameters.Builder selectionBuilder =
          trackSelectorParameters.buildUpon();

      // apply selection only for the tracks that were selected for download
      for (int overrideIndex : request.selection.trackIndices) {
        TrackInfo trackInfo = request.selection.item.tracks[overrideIndex];

        // the track id bundles three indices: the renderer index, the group
        // index within that renderer's track groups and the track index in
        // the group; they are split apart and used to select the track
        int rendererIndex = AppLog.getRendererIndex(trackInfo.id);
        int groupIndex = AppLog.getGroupIndex(trackInfo.id);
        int trackIndex = AppLog.getTrackIndex(trackInfo.id);

        // sanity check
        if (rendererIndex < 0 || groupIndex < 0 || trackIndex < 0) {
          AppLog.error(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]",
              rendererIndex, groupIndex, trackIndex));
          // A bad id stops the whole selection, leaving period 0 cleared with nothing added,
          // because addTrackSelection is never reached.
          return;
        }

        TrackGroup trackGroup = period0.getTrackGroups(rendererIndex).get(groupIndex);
        int trackType = UNSET_INDEX;
        // Only audio, video and text tracks get an override; other types are skipped.
        switch (trackInfo.type) {
          case C.TRACK_TYPE_AUDIO: trackType = C.TRACK_TYPE_AUDIO; break;
          case C.TRACK_TYPE_VIDEO: trackType = C.TRACK_TYPE_VIDEO; break;
          case C.TRACK_TYPE_TEXT : trackType = C.TRACK_TYPE_TEXT; break;
        }
        if (trackType != UNSET_INDEX) {
          // addOverride replaces an earlier override for the same track group, so two selected
          // tracks from one group leave only the later one.
          TrackSelectionOverride ts = new TrackSelectionOverride(trackGroup, trackIndex);
          selectionBuilder.addOverride(ts);
        }
      }

      helper.addTrackSelection(0, selectionBuilder.build());
    }

    /** notifies listeners and analytics of a failed download */
    private void reportFailure(final int errorCode, int httpStatus, String tmsg) {
      // The details JSON holds only a non-blank message and a positive httpStatus. For example,
      // "x" with -1 gives {"message":"x"}, and when both are absent dts stays null.
      String dts = null;
      try {
        JSONObject details = new JSONObject();
        if (!AppLog.isBlank(tmsg)) {
          details.put("message", tmsg);
        }
        if (httpStatus > 0) {
          details.put("httpStatus", httpStatus);
        }
        if (details.length() > 0) {
          dts = details.toString();
        }
      } catch (JSONException ex) {
        AppLog.error(TAG, Log.getStackTraceString(ex));
      }

      DownloadOptions options = request.selection.item;
      String mediaId = options.mediaId;
      // isAlreadyDownloaded also fires onDownloadIdsChanged, before onFailed.
      boolean savedOffline = isAlreadyDownloaded(mediaId);
      ErrorInfo downloadInfo = ErrorInfo.create(
          options.mediaInfo, null, errorCode, dts, System.currentTimeMillis(),
          -1L, 0L, 0, null, savedOffline);
      for (Listener listener : listeners) {
        listener.onFailed(request.selection.item.mediaId, downloadInfo);
      }
      analyticsLogger.logError(context, downloadInfo, "downloadError", downloadSpec, request,
          getDownloadDirectory());
    }

    private void onLicenseError(DownloadException error) {
      final String M = "Failed to fetch offline DRM license";
      AppLog.error(TAG, M);
      // The fetcher's subCode is passed on as the HTTP status.
      reportFailure(error.errorCode, error.subCode, error.message);
    }

    private void onLicenseFetched(DownloadHelper helper, byte[] licenseBytes, String annotation) {
      licenseData = licenseBytes;
      this.annotation = annotation;
      try {
        startDownloadTracks(helper);
      } catch (JSONException ex) {
        AppLog.error(TAG, Log.getStackTraceString(ex));
      }
    }

    private String getDownloadDirectory() {
      return OfflineStoreProvider.getRootDirectory(context) +
              File.separator + "exoplayer";
    }

    private String getScrubPath(String downloadUrl) {
    	return OfflineStoreProvider.getRootDirectory(context)+
                    File.separator+"scrubs"+File.separator+
                    Uri.parse(downloadUrl).getLastPathSegment();
    }
    /**
     * Posters, like captions and scrubs, are stored under the offline root by the last path
     * segment of their URL, so two URLs ending in the same file name map to one local file.
     */
    private String getPosterPath(DownloadSelection downloadRequest) {
      DownloadOptions info = downloadRequest.selection.item;

      return OfflineStoreProvider.getRootDirectory(context) +
              File.separator + "posters" +
              File.separator + Uri.parse(info.posterUrl).getLastPathSegment();
    }

    private String getCaptionPath(SubtitleTrack captionInfo) {
    	return OfflineStoreProvider.getRootDirectory(context) +
                File.separator + "captions" +
                File.separator + Uri.parse(captionInfo.getUrl()).getLastPathSegment();
    }

    /**
     * Collects the per-item fields that are stored as request data. downloadSpec must already be
     * set, because toJson is called outside the try. A failed field put is logged, and the partly
     * filled object is still returned.
     */
    private JSONObject buildMetadataJson(DownloadSelection request, String posterPath,
                    String dlRoot, List<Pair<String, SubtitleTrack>> captions,
                    boolean savedOffline, String scrubLocalPath)
            throws JSONException {

      JSONObject object = new JSONObject();
      String dlspec = downloadSpec.toJson();

      JSONArray captionsArray = new JSONArray();
      for(Pair<String, SubtitleTrack> caption : captions) {
        JSONObject captionInfo = new JSONObject();
        captionInfo.put("caption_path", caption.first);
        captionInfo.put("caption_info", SubtitleTrack.SERIALIZER.toJson(caption.second));
        captionsArray.put(captionInfo);
      }

      try {
        object.put("title", request.selection.item.mediaInfo.title);
        object.put("displayTitle", request.displayTitle);
        object.put("description", request.selection.item.mediaInfo.description);
        object.put("displayDescription", request.displayDescription);
        object.put("posterPath", posterPath);
        object.put("dlspec", dlspec);
        object.put("localStorageFolder", dlRoot);
        object.put("saved_offline", !savedOffline);
        object.put("scrub_path", scrubLocalPath);
        object.put("captions", captionsArray);
        if (annotation != null) {
          object.put("annotationCode", annotation);
        }
      } catch (JSONException ex) {
        AppLog.error(TAG, Log.getStackTraceString(ex));
      }

      return object;
    }

    /**
     * The final step on every start path. It computes the local paths, builds the metadata,
     * applies the track selection when the helper has periods, sends the request, and then
     * registers the poster and each caption with the watcher.
     */
    private void startDownloadTracks(DownloadHelper helper) throws JSONException {
      DownloadOptions info = request.selection.item;
      String mediaId = info.mediaId;
      String posterPath = getPosterPath(request);
      String dlRoot = getDownloadDirectory();
      String scrubPath =  null;
      // scrubPath stays null without a scrub URL, and JSONObject.put with a null value leaves
      // scrub_path out.
      if(info.scrubUrl !=null && !info.scrubUrl.isEmpty()){
          scrubPath= getScrubPath(info.scrubUrl);
      }

      List<Pair<String, SubtitleTrack>> captions = new ArrayList<>();
      for(SubtitleTrack caption : info.captions) {
          String captionPath = getCaptionPath(caption);
          captions.add(new Pair<>(captionPath, caption));
      }

      JSONObject metadata = buildMetadataJson(request, posterPath, dlRoot,
              captions, useLocalStorage, scrubPath);

      // Selection needs period 0's mapped info, so with no periods the whole stream is requested
      // and nothing is registered with the watcher.
      if (helper.getPeriodCount() == 0) {
        AppLog.info(TAG, "No periods found. Downloading entire stream.");
        startDownloadService(helper, mediaId, metadata);
        return;
      } else {
        selectTracks(helper);
        startDownloadService(helper, mediaId, metadata);
      }

      // Registration happens after the request is sent; the released helper is not used again
      // here.
      downloadWatcher.register(info.posterUrl, posterPath, mediaId);
      for (Pair<String, SubtitleTrack> caption : captions) {
        downloadWatcher.register(caption.second.getUrl(), caption.first, mediaId);
      }
    }
  }

  /**
   * Runs on an AsyncTask executor thread and copies every index record into the map. The cursor is
   * closed by try-with-resources, and a read failure is logged, keeping whatever was loaded so
   * far.
   */
  private void loadDownloadIndex() {
    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
      while (loadedDownloads.moveToNext()) {
        Download dl = loadedDownloads.getDownload();
        downloads.put(dl.request.uri, dl);
      }
    } catch (IOException e) {
      Log.w(TAG, "Failed to refresh downloads", e);
    }
  }

  /**
   * The first poll runs synchronously on the caller's thread, and later polls run on mainHandler.
   */
  private void startPolling() {
    refreshing = true;
    pollDownloads();
  }

  private void stopPolling() {
    refreshing = false;
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Reports each current download of the shared manager to every listener, then reschedules itself
   * after 1000 ms while polling is on. Clearing pending messages first keeps a single queued poll
   * even if startPolling runs while one is waiting. The local list shadows the map field, and the
   * map is not updated here.
   */
  private void pollDownloads() {
    DownloadManager downloadManager = OfflineStoreProvider.getDownloadManagerInstance(context);
    // checkNotNull throws if the shared manager is null.
    List<Download> downloads = Assertions.checkNotNull(downloadManager).getCurrentDownloads();
    for (Download download : downloads) {
      for (Listener listener : listeners) {
        listener.onDownloadChanged(ErrorInfo.fromRecord(download), null);
      }
    }

    if (refreshing) {
      mainHandler.removeCallbacksAndMessages(null);
      mainHandler.postDelayed(this::pollDownloads, 1000);
    }
  }

}
