/*
 * Checks that SdkContext.init schedules both sync workers as unique work named after each worker
 * class, tagged with that name and waiting for a connected network. init runs twice, so a single
 * entry per name shows that a repeated init does not enqueue a second copy.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {

    @Test
    public void initEnqueuesEachSyncerOnceWaitingForANetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test WorkManager must be set up before init, because init enqueues through
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        SdkContext.init(app);
        SdkContext.init(app);

        for (Class<?> worker : new Class<?>[] {ApiUsageDataSyncer.class, CrashLogSyncer.class}) {
            List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker.getName()).get();
            assertEquals(1, works.size());
            assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
            assertEquals(NetworkType.CONNECTED, works.get(0).getConstraints().getRequiredNetworkType());
            assertTrue(works.get(0).getTags().contains(worker.getName()));
        }
    }
}
