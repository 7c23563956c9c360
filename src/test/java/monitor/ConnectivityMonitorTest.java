/*
 * Checks that ConnectivityMonitor calls the callback given to start when the global ADB_ENABLED
 * setting is 1: once at start if it is already on, once per switch to on while started, and never
 * after stop. setAdb writes the setting and then idles the main looper, so the monitor's observer
 * runs before each assert.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Counts callback calls; JUnit makes a new instance for each test, so it starts at 0.
     */
    private int reports;

    private void setAdb(int enabled) {
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, enabled);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsAdbWhenSwitchedOnUntilStopped() {
        setAdb(0);
        ConnectivityMonitor monitor = new ConnectivityMonitor(RuntimeEnvironment.getApplication());
        monitor.start(() -> reports++);
        assertEquals(0, reports);

        setAdb(1);
        assertEquals(1, reports);

        monitor.stop();
        setAdb(0);
        // Turning it off and on again after stop leaves the count at 1.
        setAdb(1);
        assertEquals(1, reports);
    }

    @Test
    public void reportsAdbAlreadyOnAtStart() {
        setAdb(1);
        new ConnectivityMonitor(RuntimeEnvironment.getApplication()).start(() -> reports++);
        assertEquals(1, reports);
    }
}
