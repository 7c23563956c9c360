/*
 * Keeps a single manager for offline media downloads on top of a download tracker and a local key
 * store. It passes tracker events on to registered listeners and runs queries, pause, resume and
 * removal on a background handler thread. Removal is a two-stage process: the key store's keys are
 * cleared and the tracker entries removed, then a separate delete thread purges every key store
 * id. Purging removes system download records, the download folder and the database row, and
 * releases any stored Widevine license. Listener notifications are posted to the main looper, and
 * query results go to a handler created on the caller's thread.
 */
package app.download2;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.media3.exoplayer.RenderersFactory;

import app.core.SdkContext;

import app.download.KeyStore;

import app.guard.UsageGuard;

import app.offline.download.DownloadTracker;
import app.offline.download.OfflineStoreProvider;

import app.util.AppLog;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.C;

import androidx.media3.datasource.DefaultHttpDataSource;

public class VdoDownloadManager {

    /**
     * Removals reach onDeleted through the main looper. onQueued, onChanged, onCompleted and
     * onFailed come from the tracker observer, which also calls onDeleted when the tracker reports
     * a removed download.
     */
    public interface DownloadListener {
        void onQueued(String requestId, ErrorInfo info);
        void onChanged(String requestId, ErrorInfo info);
        void onCompleted(String requestId, ErrorInfo info);
        void onFailed(String requestId, ErrorInfo info);
        void onDeleted(String requestId);
    }

    public interface ResultCallback {
        void onResult(List<ErrorInfo> results);
    }

    /**
     * Filter passed to the query methods. Both fields stay null unless set, and are handed
     * unchanged to the key store and the tracker.
     */
    public static final class QueryBuilder {
        String[] mediaIds = null;
        int[] statuses = null;

        /**
         * A null array is accepted and stored as null, the same as never calling this. A null or
         * empty element throws before anything is stored, so a rejected call leaves the previous
         * ids in place.
         */
        public QueryBuilder withIds(String... mediaIds) {
            if (mediaIds != null) {
                for (String id : mediaIds) {
                    if (id == null || id.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;
            return this;
        }

        public QueryBuilder withStatuses(int... statuses) {
            this.statuses = statuses;
            return this;
        }
    }

    /**
     * Created once under the class lock in getInstance and never cleared.
     */
    private static VdoDownloadManager instance;
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    /**
     * Separate from the worker thread so that slow purges, which do file deletion and network
     * license release, do not delay queued queries, pauses or resumes.
     */
    private final HandlerThread deleteThread;
    private final Handler deleteHandler;
    private final Handler mainHandler;
    private final UsageGuard guard;
    private final CopyOnWriteArraySet<DownloadListener> listeners;
    private Context context;
    private DownloadTracker downloadManager;
    /**
     * Volatile so the flag written by add/removeListener is seen across threads. It only decides
     * whether addListener needs to register the observer again.
     */
    private volatile boolean observing =false;

    /**
     * Registered with the tracker only while at least one listener exists. It turns tracker events
     * into listener callbacks, choosing queued versus changed by whether the media id has been
     * seen before.
     */
    private final DownloadTracker.Listener observer = new DownloadTracker.Listener() {
        // Ids the tracker has already reported, seeded by onDownloadIdsChanged so existing
        // downloads are not announced as newly queued.
        final Set<String> knownIds = new HashSet<String>();
        @Override
        public void onDownloadIdsChanged(Set<String> downloadIds) {
            knownIds.addAll(downloadIds);
        }

        // A known id in state 5 is reported as completed and any other state as changed. An unseen
        // id is reported as queued and then remembered, so its next event becomes onChanged or
        // onCompleted.
        @Override
        public void onDownloadChanged(ErrorInfo info, Exception finalError) {
            if (knownIds.contains(info.request.mediaId)) {
                for (DownloadListener l : listeners) {
                    if (info.state == 5) {
                        l.onCompleted(info.request.mediaId, info);
                    } else {
                        l.onChanged(info.request.mediaId, info);
                    }
                }
            } else {
                for (DownloadListener l : listeners) {
                    l.onQueued(info.request.mediaId, info);
                    knownIds.add(info.request.mediaId);
                }
            }
        }

        // The id is forgotten after notifying, so the same media id enqueued again is reported as
        // queued.
        @Override
        public void onDownloadRemoved(ErrorInfo info) {
            for (DownloadListener l : listeners) {
                l.onDeleted(info.request.mediaId);
            }
            knownIds.remove(info.request.mediaId);
        }

        @Override
        public void onFailed(String keySetId, ErrorInfo info) {
            for (DownloadListener l : listeners) {
                l.onFailed(info.request.mediaId, info);
            }
        }
    };

    /**
     * Holds the application context rather than the caller's, so the singleton does not pin an
     * activity. The offline store is initialised with the name before the tracker is fetched from
     * it.
     */
    private VdoDownloadManager(Context ctx, String name) {
        this.context = ctx.getApplicationContext();

        SdkContext.init(context);

        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("VdoDownloadManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteThread.start();
        deleteHandler = new Handler(deleteThread.getLooper());

        OfflineStoreProvider.init(name);
        downloadManager = OfflineStoreProvider.getTracker(context);
        guard = UsageGuard.of(this.context);

        // Any leftovers from earlier removals are purged in the background as soon as the manager
        // exists.
        schedulePurge();
    }

    private void schedulePurge() {
        deleteHandler.post(() -> purgeRemoved());
    }

    /**
     * Runs on the delete thread and calls removeEntry for every id the key store returns. A
     * database error aborts the rest of the loop but is only logged.
     */
    private void purgeRemoved() {
        KeyStore instance = KeyStore.getInstance(context);
        try {
            HashSet<String> list = instance.getAllIds();
            AppLog.debug("VdoDownloadManager", "rem " + list.size());
            for (String iid : list) {
                removeEntry(instance, iid);
            }
            AppLog.debug("VdoDownloadManager", "rem end");
        } catch (SQLiteException | IllegalStateException e) {
            AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Steps run in a fixed order: read the license, drop the system download records, delete the
     * folder, delete the row, then release the license. Each step logs its own failure and the
     * next step still runs.
     */
    private void removeEntry(KeyStore instance, String id) {

        // License bytes and URL are read before deleteEntry below, so the license step at
        // the end still has them after the row is gone.
        byte[] data = null;
        String licenseUrl = null;

        try {
            String license = instance.getLicenseData(id);

            if (license != null && !license.isEmpty()) {
                data = Base64.decode(license, Base64.DEFAULT);
            }

            licenseUrl = instance.getLicenseUrl(id);

        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {
            AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
        }

        //Remove dms record
        HashSet<Long> lst = new HashSet<>();
        String dmsJson = instance.getDmsIds(id);

        AppLog.debug("VdoDownloadManager", "dlids: " + dmsJson);

        // With no stored JSON, no system download records are removed. A parse error leaves the
        // set empty, so the remove call is skipped as well.
        if(!AppLog.isEmpty(dmsJson)) {
            try {
                lst = parseDmsIds(dmsJson);
            } catch (JSONException e) {
                AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
            }

            long[] ids = toPrimitiveLongs(lst);

            if (ids != null && ids.length != 0) {
                AppLog.debug("VdoDownloadManager", "rm " + ids.length + " from dms");
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(ids);
            }
        }

        //Remove download directory, only when the path belongs to this media id
        try {
            String dirName = instance.getDownloadPath(id);
            // The folder is deleted only when its path contains the media id. For example, id
            // "abc" with path ".../abc/files" is deleted, while a path without "abc" is left
            // alone.
            if (!AppLog.isEmpty(dirName) && !AppLog.isEmpty(id) && dirName.contains(id)) {
                AppLog.debug("VdoDownloadManager", "rm " +  dirName);
                File toDs = new File(dirName);
                deleteRecursively(toDs);
            }
        } catch (Exception e) {
            AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
        }

        //Delete db entry
        try {
            instance.deleteEntry(id);
            AppLog.debug("VdoDownloadManager", "rm entry");
        } catch (SQLiteException | IllegalStateException e) {
            AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
        }

        //remove license entry
        if (data != null && data.length != 0 && !AppLog.isEmpty(licenseUrl)) {
            try {
                releaseLicense(data, licenseUrl);
                AppLog.debug("VdoDownloadManager", "rm lic");
            } catch (Exception e) {
                AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Children are deleted before their parent, since File.delete does not remove a directory that
     * still has entries.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static synchronized VdoDownloadManager getInstance(Context ctx) {
        return getInstance(ctx, null);
    }

    /**
     * The name and context only matter on the first call. Later calls return the existing instance
     * whatever name they pass.
     */
    public static synchronized VdoDownloadManager getInstance(Context ctx, String name) {
        verifyInitialized();
        if (instance == null) {
            instance = new VdoDownloadManager(ctx, name);
        }
        return instance;
    }

    private static void verifyInitialized() {
    }

    /**
     * The observer is registered once, when the set first becomes non-empty. A null listener is
     * ignored and does not start observing on its own.
     */
    public void addListener(DownloadListener l) {
        guard.check();
        if (l != null) {
            listeners.add(l);
        }
        if (!listeners.isEmpty() && !observing) {
            startObserving();
        }
    }


    /**
     * Runs on the caller's thread, so an invalid track selection throws here before any download
     * starts.
     */
    public void enqueueWithLicense(final DownloadSelection r) {
        guard.check();
        enqueue(r, true);
    }

    public void enqueueClear(final DownloadSelection r) {
        guard.check();
        enqueue(r, false);
    }

    /**
     * Reads the key store synchronously on the calling thread.
     */
    public Map<String, Date> getCompletionDates(String[] mediaIds) {
        guard.check();
        return KeyStore.getInstance(context).getCompletionDates(mediaIds);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, and the callback runs on that thread.
     */
    public void queryActiveAsync(final QueryBuilder builder, ResultCallback callback) {
        guard.check();
        final Handler cb = new Handler();
        workerHandler.post(() -> queryActive(builder, cb, callback));
    }

    public void queryAsync(final QueryBuilder builder, ResultCallback callback) {
        guard.check();
        final Handler cb = new Handler();
        workerHandler.post(() -> queryAndDeliver(builder, cb, callback));
    }

    /**
     * All removal work is posted to the worker thread, so this returns before anything is deleted.
     */
    public void removeDownloads(String... mediaIds) {
        guard.check();
        workerHandler.post(() -> removeInternal(mediaIds));
    }

    public void removeListener(DownloadListener l) {
        guard.check();
        if (l != null) {
            listeners.remove(l);
        }
        if (listeners.isEmpty()) {
            stopObserving();
        }
    }

    /**
     * The tracker lookup runs synchronously here, so checkIds reflects the state at call time,
     * before the resume is queued.
     */
    public void resumeDownloads(String... mediaIds) {
        guard.check();
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to resume");
            return;
        }

        // Duplicate ids collapse and null entries are dropped from the set that is resumed. The
        // raw array, nulls included, is still what the tracker lookup receives.
        Set<String> mIds = new HashSet<>(Arrays.asList(mediaIds));
        mIds.remove(null);

        // Uses the same tracker query as queryActive. Whether each id appears here is passed into
        // the rebuilt state later.
        final List<ErrorInfo> ls = downloadManager.getDownloadsWithFlag(mediaIds, null, true);

        final Set<String> checkIds = new HashSet<>();
        for (ErrorInfo i : ls) {
            checkIds.add(i.request.mediaId);
        }

        workerHandler.post(() -> resumeInternal(mIds, checkIds));
    }

    public void pauseDownloads(String... mediaIds) {
        guard.check();
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to pause");
            return;
        }

        Set<String> mIds = new HashSet<>(Arrays.asList(mediaIds));
        mIds.remove(null);

        final List<ErrorInfo> ls = downloadManager.getDownloadsWithFlag(mediaIds, null, true);

        final Set<String> checkIds = new HashSet<>();
        for (ErrorInfo i : ls) {
            checkIds.add(i.request.mediaId);
        }

        workerHandler.post(() -> pauseInternal(mIds, checkIds));
    }

    private void removeInternal(String[] mediaIds) {
        removeEntries(mediaIds);
    }

    /**
     * Listeners learn of the removal before the purge and the tracker removal run. Only ids that
     * had a license in the key store get onDeleted from this path.
     */
    private void removeEntries(String... mediaIds) {
        AppLog.debug("VdoDownloadManager", "rem st");
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to remove");
            return;
        }

        HashSet<String> mIds = new HashSet<>(Arrays.asList(mediaIds));
        mIds.remove(null);

        KeyStore dbInst = KeyStore.getInstance(context);

        // Clears the keys for each id and returns the ids that still report a license afterwards.
        // The two steps log errors independently.
        HashSet<String> dbIds = findExisting(dbInst, mIds);
        for (String id : dbIds) {
            postNotify(false, id, null);
        }

        // Posts a purge to the delete thread, which then runs after any purge already queued
        // there.
        schedulePurge();

        removeFromManager(mediaIds);
    }

    /**
     * Runs on the worker thread, which has a Looper, so the query result also returns there. The
     * query is posted behind this message, so it sees the state after every resumeDownload call
     * below has been made.
     */
    private void resumeInternal(Set<String> mIds, Set<String> checkIds) {
        queryAsync(new QueryBuilder(), results -> applyResume(mIds, checkIds, results));

        for (String id : mIds) {
            downloadManager.resumeDownload(id);
        }
    }

    private void pauseInternal(Set<String> mIds, Set<String> checkIds) {
        queryAsync(new QueryBuilder(), results -> applyPause(mIds, checkIds, results));

        for (String id : mIds) {
            downloadManager.pauseDownload(id);
        }
    }

    /**
     * Removes every tracker download whose media id matches one of the given ids. An IOException
     * for one id is logged and the loop goes on.
     */
    private void removeFromManager(String... mediaIds) {
        for (ErrorInfo info : downloadManager.getDownloads(null, null)) {
            for (String id : mediaIds) {
                if (info.request.mediaId.equals(id)) {
                    try {
                        downloadManager.removeDownload(id);
                    } catch (IOException e) {
                        AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    private HashSet<String> findExisting(KeyStore dbInst, HashSet<String> mIds) {
        HashSet<String> lst = new HashSet<>();
        if (mIds == null || mIds.size() == 0 || dbInst == null) {
            return lst;
        }

        for (String id : mIds) {
            try {
                dbInst.clearKeys(id);
            } catch (SQLiteException | IllegalStateException e) {
                AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
            }

            try {
                if (dbInst.hasLicense(id)) {
                    lst.add(id);
                }
            } catch (SQLiteException | IllegalStateException e) {
                AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }
        return lst;
    }

    private void startObserving() {
        downloadManager.addListener(observer);
        observing = true;
    }

    private void stopObserving() {
        downloadManager.removeListener(observer);
        observing = false;
    }

    /**
     * Builds a Widevine MediaItem from the selection's media id, manifest URL and license URL. The
     * hasLicense flag passes straight through to the tracker.
     */
    private void enqueue(final DownloadSelection req, boolean hasLicense) {

        validateTracks(req);

        RenderersFactory renderersFactory = OfflineStoreProvider.getRenderersFactory(context);
        DownloadOptions item = req.selection.item;

        MediaItem.DrmConfiguration drm = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(item.licenseUrl)
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(item.mediaId)
                .setUri(item.manifestUrl)
                .setDrmConfiguration(drm)
                .build();

        downloadManager.startDownload(mediaItem, renderersFactory, req, hasLicense);
    }

    /**
     * With trackIndices {0, 2}, where tracks[0] is video and tracks[2] is audio, the counts are
     * v=1 and a=1 and the check passes. {1} with only audio fails for lack of video. An index
     * outside tracks throws ArrayIndexOutOfBoundsException. A track of any other type counts
     * toward the two-index limit but neither count.
     */
    private static void validateTracks(DownloadSelection req) {
        int[] allowedTrackIndices = req.selection.trackIndices;
        if (allowedTrackIndices.length > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        }

        if (allowedTrackIndices.length == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }

        int vCount = 0, aCount = 0;
        for (int allowedTrackIndex : allowedTrackIndices) {
            // track type 1 is audio, 2 is video
            final int trackType = req.selection.item.tracks[allowedTrackIndex].type;
            if (trackType == C.TRACK_TYPE_AUDIO) {
                aCount++;
            }
            if (trackType == C.TRACK_TYPE_VIDEO) {
                vCount++;
            }

        }
        if (vCount == 0) {
            throw new IllegalArgumentException("No video track found to download");
        }

        if (vCount > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        }

        if (aCount > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }
    }

    /**
     * The helper is released in finally, so its DRM resources are freed even when the release
     * request throws.
     */
    @SuppressLint("NewApi")
    private void releaseLicense(byte[] data, String licenseUrl) throws DrmSession.DrmSessionException {
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl,
                new DefaultHttpDataSource.Factory().setUserAgent("VdoDownloadManager"),
                new DrmSessionEventListener.EventDispatcher());
        try {
            offlineLicenseHelper.releaseLicense(data);
        } finally {
            offlineLicenseHelper.release();
        }
    }

    private void postNotify(boolean queued, final String id, ErrorInfo info) {
        mainHandler.post(() -> notifyListeners(queued, id, info));
    }

    private void notifyListeners(boolean queued, final String id, ErrorInfo info) {
        for (DownloadListener l : listeners) {
            if (queued) {
                l.onQueued(id, info);
            } else {
                l.onDeleted(id);
            }
        }
    }

    /**
     * A database error falls back to an empty list, so the tracker's results are still delivered.
     * Key store rows come first, followed by the tracker rows fetched with flag false.
     */
    private void queryAndDeliver(QueryBuilder builder, Handler cb, ResultCallback f) {
        KeyStore instance = KeyStore.getInstance(context);
        List<ErrorInfo> lst;
        try {
            lst = instance.getDownloads(builder.mediaIds, builder.statuses);
        } catch (SQLiteException | IllegalStateException e) {
            AppLog.error("VdoDownloadManager", Log.getStackTraceString(e));
            lst = new ArrayList<>();
        }
        List<ErrorInfo> mLst = downloadManager.getDownloadsWithFlag(builder.mediaIds, builder.statuses, false);
        lst.addAll(mLst);
        deliverResult(cb, f, lst);
    }

    private void queryActive(QueryBuilder builder, Handler cb, ResultCallback f) {
        // Copied into a new ArrayList so the callback gets its own list.
        List<ErrorInfo> lst = new ArrayList<>(downloadManager.getDownloadsWithFlag(builder.mediaIds, builder.statuses, true));
        deliverResult(cb, f, lst);
    }

    /**
     * Posts to the handler created on the querying thread, so the callback runs there and not on
     * the worker.
     */
    private void deliverResult(Handler cb, ResultCallback f, List<ErrorInfo> lst) {
        cb.post(() -> dispatchResult(f, lst));
    }

    private static void dispatchResult(ResultCallback f, List<ErrorInfo> lst) {
        f.onResult(lst);
    }

    private void postChanged(final String id, ErrorInfo info) {
        mainHandler.post(() -> notifyChanged(id, info));
    }

    private void notifyChanged(final String id, ErrorInfo info) {
        for (DownloadListener l : listeners) {
            l.onChanged(id, info);
        }
    }

    /**
     * An empty result set means nothing is reported. Entries in state 5 or 6 are skipped. Every
     * other entry whose id was asked for is rebuilt with state 1 and posted to listeners as
     * onChanged on the main thread.
     */
    private void applyPause(Set<String> mIds, Set<String> checkIds, List<ErrorInfo> results) {
        if (results.isEmpty()) {
            Log.w("VdoDownloadManager", "No query results found");
            return;
        }

        for (ErrorInfo i : results) {
            if (i.state == 5 || i.state == 6) {
                continue;
            }
            for (String id : mIds) {
                if (i.request.mediaId.equals(id)) {
                    ErrorInfo n = ErrorInfo.withPauseState(i.request, i.bytes, 1, i.reason, i.sizeBytes, i.downloadedBytes, i.startTime, i.updateTime, checkIds.contains(id));
                    postChanged(id, n);
                }
            }
        }
    }

    /**
     * Same filtering as applyPause. Matching entries are rebuilt through withResumeState, which is
     * given no explicit state, and posted as onChanged.
     */
    private void applyResume(Set<String> mIds, Set<String> checkIds, List<ErrorInfo> results) {
        if (results.isEmpty()) {
            Log.w("VdoDownloadManager", "No query results found");
            return;
        }

        for (ErrorInfo i : results) {
            if (i.state == 5 || i.state == 6) {
                continue;
            }
            for (String id : mIds) {
                if (i.request.mediaId.equals(id)) {
                    ErrorInfo n = ErrorInfo.withResumeState(i.request, i.bytes, i.reason, i.sizeBytes, i.downloadedBytes, i.startTime, i.updateTime, checkIds.contains(id));
                    postChanged(id, n);
                }
            }
        }

    }

    /**
     * Unboxes into a new array. Null or empty input gives an empty array rather than null.
     */
    private static long[] toPrimitiveLongs(Collection<Long> collection) {
        if (collection == null || collection.size() == 0) {
            return new long[0];
        }

        long[] objects;
        Object[] objArray = collection.toArray();

        int cnt = objArray.length;

        objects = new long[cnt];

        for (int i = 0; i < cnt; i++) {
            objects[i] = (Long) objArray[i];
        }

        return objects;
    }


    /**
     * For {"dmsIds":{"manf":7,"pos":[3],"aud":[-1,4]}} the collected list is [7,3,-1,4] and the
     * result is {7,3,4}. A missing "manf" becomes -1 and is dropped. A missing "dmsIds" object
     * throws JSONException.
     */
    private HashSet<Long> parseDmsIds(String ids) throws JSONException {
        HashSet<Long> lst = new HashSet<>();
        if (AppLog.isEmpty(ids)) {
            return lst;
        }
        ArrayList<Long> tmpLst = new ArrayList<Long>();
        JSONObject jsonObject = new JSONObject(ids);
        jsonObject = jsonObject.getJSONObject("dmsIds");
        long manf = jsonObject.optLong("manf", -1);
        tmpLst.add(manf);
        JSONArray arr = jsonObject.optJSONArray("pos");
        if(arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                long id = arr.getLong(i);
                tmpLst.add(id);
            }
        }
        arr = jsonObject.optJSONArray("aud");
        if(arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                long id = arr.getLong(i);
                tmpLst.add(id);
            }
        }
        arr = jsonObject.optJSONArray("vid");
        if(arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                long id = arr.getLong(i);
                tmpLst.add(id);
            }
        }

        // Negative values are dropped here, which covers the -1 default for a missing "manf".
        for(long l: tmpLst){
            if(l >= 0){
                lst.add(l);
            }
        }

        return lst;
    }
}
