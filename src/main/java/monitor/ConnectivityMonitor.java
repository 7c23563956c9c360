/*
 * Listens for changes to the global ADB setting through a content observer whose callbacks run on
 * the main looper. start stores the listener, registers the observer and checks at once, so a
 * setting that is already on is reported. stop clears the listener and unregisters. A report fires
 * on every change notice while the setting is non-zero, so it can repeat.
 */
package monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the device's ADB (USB debugging) setting and reports when it is on, at start and
 * whenever it is switched on later.
 */
public final class ConnectivityMonitor {
    private final Context context;
    private Listener listener;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            check();
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start(Listener listener) {
        this.listener = listener;
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
        check();
    }

    public void stop() {
        listener = null;
        context.getContentResolver().unregisterContentObserver(observer);
    }

    private void check() {
        Listener l = listener;
        if (l != null && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0) {
            l.onDebugDetected();
        }
    }

    public interface Listener {
        void onDebugDetected();
    }
}
