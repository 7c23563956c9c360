/*
 * Stores the application context when init is called and schedules two one-time workers, the API
 * usage and crash log syncers. Each worker runs only while a network is connected.
 */
package app.core;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

/** Holds the application context of the SDK and starts its telemetry uploads. */
public final class SdkContext {
    private static Context appContext;

    private SdkContext() {
    }

    public static synchronized void init(Context context) {
        // The application context is kept when available, so the static field does not hold an
        // activity; otherwise the given context is stored.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        enqueueOnce(ApiUsageDataSyncer.class);
        enqueueOnce(CrashLogSyncer.class);
    }

    /** One pending run per worker: a run still waiting for a network is kept. */
    private static void enqueueOnce(Class<? extends ListenableWorker> worker) {
        Constraints online = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The worker's class name is the unique key, and KEEP leaves an existing pending run in
        // place, so repeated init calls do not stack runs.
        WorkManager.getInstance(appContext).enqueueUniqueWork(worker.getName(), ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(worker).setConstraints(online).build());
    }
}
