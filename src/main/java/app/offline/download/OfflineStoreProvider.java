/*
 * Static, lazily built singletons, each created on first need under the class lock and held with
 * the application context. Managers and cache readers share one database provider and a two-thread
 * executor. Caches are keyed by folder, because media3 allows one SimpleCache per folder.
 * Per-download details (its cache folder and its caption files) come from the JSON carried in the
 * request's data bytes.
 */
package app.offline.download;

import android.content.Context;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import app.download.KeyStore;
import app.model.SubtitleTrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import notifications.NotificationFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline store of the process: one media3 database, download cache, DownloadManager and
 * DownloadTracker, under the root folder files/<store name> (default "offline"). Also reads back
 * what a stored download needs for offline playback: its cache and its caption files.
 */
public final class OfflineStoreProvider {
    private static final String DEFAULT_STORE = "offline";
    /** the download cache folder inside the root (DownloadTracker records it as "localStorageFolder") */
    private static final String CACHE_FOLDER = "exoplayer";

    /**
     * Read on every getRootDirectory call, so changing it does not move objects already built.
     */
    private static String storeName = DEFAULT_STORE;
    private static DatabaseProvider databaseProvider;
    private static DownloadManager downloadManager;
    private static DownloadTracker tracker;
    private static NotificationFactory notificationFactory;
    private static Executor downloadExecutor;
    /** caches and the managers of downloads kept outside the root, by folder */
    private static final Map<File, Cache> caches = new HashMap<>();
    /**
     * Managers for folders other than the shared one, kept for the life of the process.
     */
    private static final Map<File, DownloadManager> folderManagers = new HashMap<>();

    private OfflineStoreProvider() {
    }

    /** Sets the store name (null: the default); takes effect for objects not yet created. */
    public static synchronized void init(String name) {
        storeName = name != null ? name : DEFAULT_STORE;
    }

    public static synchronized File getRootDirectory(Context context) {
        // With the default name this is <filesDir>/offline, and the shared cache lives in
        // <filesDir>/offline/exoplayer.
        return new File(context.getFilesDir(), storeName);
    }

    public static synchronized DownloadTracker getTracker(Context context) {
        // Building the tracker also builds the shared manager if it does not exist yet. The
        // tracker gets its own new HTTP factory.
        if (tracker == null) {
            tracker = new DownloadTracker(context, getDataSourceFactory(), getDownloadManagerInstance(context));
        }
        return tracker;
    }

    /** The renderers that decide which tracks a download can offer. */
    public static RenderersFactory getRenderersFactory(Context context) {
        // A new factory on every call; nothing is cached.
        return new DefaultRenderersFactory(context);
    }

    /** Network source for preparing downloads and fetching their segments. */
    public static DataSource.Factory getDataSourceFactory() {
        // A new factory with default settings on every call.
        return new DefaultHttpDataSource.Factory();
    }

    /**
     * The process's DownloadManager over the root's cache. It records the completion date of each
     * download that completes.
     */
    public static synchronized DownloadManager getDownloadManagerInstance(Context context) {
        if (downloadManager == null) {
            // The application context is what the static fields keep, so no Activity is held after
            // it ends.
            Context app = appContext(context);
            downloadManager = createManager(app, new File(getRootDirectory(app), CACHE_FOLDER));
            // Added once, when the manager is created, so each completion is recorded once.
            downloadManager.addListener(new DownloadManager.Listener() {
                @Override
                public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                    // Only the completed state is stored, under the request id. updateTimeMs is
                    // the time of the last state change, which here is the moment of completion.
                    if (download.state == Download.STATE_COMPLETED) {
                        KeyStore.getInstance(app).setCompletionDate(download.request.id, download.updateTimeMs);
                    }
                }
            });
        }
        return downloadManager;
    }

    /**
     * The manager for a download's own folder: the shared one for downloads under the root, else
     * a manager over that folder's cache (created paused, so it only serves removals).
     */
    public static synchronized DownloadManager getDownloadManager(Context context, DownloadRequest request) {
        File folder = getFolder(request);
        File shared = new File(getRootDirectory(context), CACHE_FOLDER);
        // A request with no usable "localStorageFolder" (missing, empty, or unparseable data) is
        // treated as living in the shared folder. File.equals compares path strings, so the stored
        // path must match the shared folder exactly to reuse the shared manager.
        if (folder == null || folder.equals(shared)) {
            return getDownloadManagerInstance(context);
        }
        // One manager per folder, made on first request and reused after that.
        DownloadManager manager = folderManagers.get(folder);
        if (manager == null) {
            manager = createManager(appContext(context), folder);
            folderManagers.put(folder, manager);
        }
        return manager;
    }

    /** Reads the cached files of a stored download, without the network. */
    public static synchronized DataSource.Factory getCacheDataSourceFactory(Context context, DownloadRequest request) {
        // The same folder rule as getDownloadManager, so reads use the cache the download was
        // written to.
        File folder = getFolder(request);
        if (folder == null) {
            folder = new File(getRootDirectory(context), CACHE_FOLDER);
        }
        // With no upstream factory set, a read of data missing from the cache fails instead of
        // falling back to a fetch. The null sink factory stops any write into the cache.
        return new CacheDataSource.Factory()
                .setCache(getCache(appContext(context), folder))
                .setCacheWriteDataSinkFactory(null);
    }

    /** Local paths of the caption files saved with a download. */
    public static List<String> getCaptionPaths(DownloadRequest request) {
        // Keeps the order of the stored "captions" array.
        List<String> paths = new ArrayList<>();
        for (Pair<String, SubtitleTrack> caption : getSubtitles(request)) {
            paths.add(caption.first);
        }
        return paths;
    }

    /** The captions saved with a download: local path and the caption track they came from. */
    public static Iterable<Pair<String, SubtitleTrack>> getSubtitles(DownloadRequest request) {
        List<Pair<String, SubtitleTrack>> subtitles = new ArrayList<>();
        // readData never returns null; bad data yields an empty object, so the result is an empty
        // list.
        JSONArray captions = readData(request).optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject caption = captions.optJSONObject(i);
            // Entries that are not objects, or that lack either key, are skipped without notice.
            // For example, [{"caption_path":"/a.vtt","caption_info":{…}}, "x"] yields one pair.
            if (caption != null && caption.has("caption_path") && caption.has("caption_info")) {
                subtitles.add(Pair.create(caption.optString("caption_path"),
                        SubtitleTrack.SERIALIZER.fromJson(caption.optJSONObject("caption_info"))));
            }
        }
        return subtitles;
    }

    public static synchronized NotificationFactory getNotificationFactory(Context context) {
        if (notificationFactory == null) {
            // Built once with the application context and reused by every caller.
            notificationFactory = new NotificationFactory(appContext(context));
        }
        return notificationFactory;
    }

    private static DownloadManager createManager(Context app, File folder) {
        // Created along with the first manager and shared by all later ones, so every manager runs
        // its download work on the same two threads.
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(2);
        }
        return new DownloadManager(app, getDatabaseProvider(app), getCache(app, folder), getDataSourceFactory(),
                downloadExecutor);
    }

    private static Cache getCache(Context app, File folder) {
        Cache cache = caches.get(folder);
        if (cache == null) {
            // NoOpCacheEvictor never evicts, so downloaded data stays until the download is
            // removed. All caches share one database.
            cache = new SimpleCache(folder, new NoOpCacheEvictor(), getDatabaseProvider(app));
            caches.put(folder, cache);
        }
        return cache;
    }

    private static DatabaseProvider getDatabaseProvider(Context app) {
        if (databaseProvider == null) {
            // One database backs every cache and manager of the process.
            databaseProvider = new StandaloneDatabaseProvider(app);
        }
        return databaseProvider;
    }

    private static File getFolder(DownloadRequest request) {
        // The empty fallback makes a missing key and an empty value both mean "no own folder".
        String folder = readData(request).optString("localStorageFolder", "");
        return folder.isEmpty() ? null : new File(folder);
    }

    private static JSONObject readData(DownloadRequest request) {
        try {
            // The request's data bytes are decoded as UTF-8 JSON. Empty data decodes to "", which
            // fails to parse and gives an empty object.
            return new JSONObject(new String(request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Context appContext(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
