/*
 * Clears static singletons by reflection in onCreate, before test code runs. It clears the offline
 * store provider's managers and caches maps, media3's DownloadService helpers, the download
 * manager, KeyStore and SDK context instances and the shared bandwidth meter, so the next
 * getInstance builds them for the new Application. It then quits the ExoPlayer handler threads
 * left by earlier tests.
 */
package testing;

import android.app.Application;
import android.os.HandlerThread;

import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.lang.reflect.Field;
import java.util.Map;

import app.core.SdkContext;
import app.download.KeyStore;
import app.download2.VdoDownloadManager;
import app.offline.download.OfflineStoreProvider;

/**
 * The test application (robolectric.properties): Robolectric makes a new Application for each test
 * but keeps the classes, so the SDK's per-process singletons would carry one test's downloads,
 * database and network callbacks into the next, and the players a test leaves would go on playing
 * into the next one's main looper. Each test starts as a new app process instead.
 */
public class FreshProcessApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // the old managers are dropped, not released: their receivers belong to the old app
            for (String name : new String[] {"databaseProvider", "downloadManager", "tracker", "notificationFactory"}) {
                // take nulls the field; the old value is discarded.
                take(OfflineStoreProvider.class, name);
            }
            // These maps are cleared in place rather than nulled, so the provider keeps usable,
            // empty maps.
            for (String name : new String[] {"caches", "folderManagers"}) {
                ((Map<?, ?>) read(OfflineStoreProvider.class, name)).clear();
            }
            // Drops media3's static DownloadManager helpers, so the download service builds a
            // manager for the new app.
            DownloadService.clearDownloadManagerHelpers();
            take(VdoDownloadManager.class, "instance");
            take(KeyStore.class, "instance");
            take(SdkContext.class, "appContext");
            // the process-wide meter tells every player it ever served of each transfer
            take(DefaultBandwidthMeter.class, "singletonInstance");
        } catch (ReflectiveOperationException e) {
            // A missing field stops the application from starting, so every test fails at once.
            throw new IllegalStateException(e);
        }
        // the earlier tests' players, which a process's end would stop
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only HandlerThreads whose names start with "ExoPlayer:" are quit; quit ends their
            // looper.
            if (thread instanceof HandlerThread && thread.getName().startsWith("ExoPlayer:")) {
                ((HandlerThread) thread).quit();
            }
        }
    }

    private static Object read(Class<?> type, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on that class, and get(null) works only for
        // static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Reads a static field and clears it. */
    private static Object take(Class<?> type, String name) throws ReflectiveOperationException {
        Object value = read(type, name);
        // The field is looked up again because read returns the value, not the Field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
        return value;
    }
}
