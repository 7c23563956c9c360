/*
 * Checks that UsageGuard.check counts one use for the method that called it, keyed by module and
 * function in KeyStore. Usage is cleared before and after, because KeyStore is shared by every
 * test in the JVM.
 */
package app.guard;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.download.KeyStore;
import java.util.List;

import usage.ApiUsage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageGuardTest {

    /**
     * The guard attributes the use to its caller, so this wrapper's class and name become the
     * row's module and function.
     */
    private void publicSdkMethod(UsageGuard guard) {
        guard.check();
    }

    @Test
    public void eachCheckCountsOneUseOfTheMethodThatCalledIt() {
        Context context = RuntimeEnvironment.getApplication();
        KeyStore.getInstance(context).clearUsage();
        UsageGuard guard = UsageGuard.of(context);
        publicSdkMethod(guard);
        publicSdkMethod(guard);

        // The rows are read before clearing, so the assertions below still run after the store has
        // been emptied.
        List<ApiUsage> rows = KeyStore.getInstance(context).getUsageEntries();
        KeyStore.getInstance(context).clearUsage();  // the store outlives this test
        // Two calls from the same method merge into a single row with count 2.
        assertEquals(1, rows.size());
        assertEquals("UsageGuardTest", rows.get(0).getModule());
        assertEquals("publicSdkMethod", rows.get(0).getFunction());
        assertEquals(2, rows.get(0).count);
    }
}
