/*
 * Runs the SDK's WorkManager workers directly under Robolectric against the KeyStore database. The
 * delete worker removes a marked offline download's row and folder, and the two syncers post
 * recorded usage counts or crash logs and clear them only when the server accepts them. Each test
 * fills the store first and then calls run, which builds the worker with its input Data and calls
 * doWork on the test thread. The server's accepted body is then read back from the worker's log
 * through lastAnswer.
 */
package com.ralronia.aegis.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.download.KeyStore;
import app.download2.VdoDownloadManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The KeyStore singleton for the test application; tests write rows into it and assert on what
     * the workers leave behind.
     */
    private final KeyStore store = KeyStore.getInstance(app);

    @Before
    public void setUp() throws Exception {
        StandIns.start();  // inside the sandbox, as the other tests start it
        // the SDK enqueues its syncers when the download manager first starts
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        store.clearUsage();  // the store outlives each test
        store.clearCrashLogs();
    }

    /**
     * Builds the worker with TestListenableWorkerBuilder and calls doWork on the calling thread,
     * so the Result is final when this returns; no WorkManager scheduling or constraints are
     * involved.
     */
    private Result run(Class<? extends Worker> worker, Data input) {
        return TestListenableWorkerBuilder.from(app, worker).setInputData(input).build().doWork();
    }

    /** The body logged from the telemetry server's last 200 answer. */
    private JSONObject lastAnswer(Class<?> worker) throws Exception {
        // ShadowLog groups logs by tag and the worker's class name is used as the tag; the last
        // entry is taken, so the worker must have just run and logged a 200, and an empty list
        // throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(worker.getName());
        String msg = logs.get(logs.size() - 1).msg;
        // Strips the "response: " prefix, so "response: {\"received\":2}" yields the object
        // {"received":2}.
        return new JSONObject(msg.substring("response: ".length()));
    }

    @Test
    public void deleteWorkerRemovesAMarkedDownloadAndRetriesAnUnknownId() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads/m1");
        // mkdirs returns false if the folder already exists, so a folder left from an earlier run
        // fails this check; the file makes the folder non-empty before the purge.
        assertTrue(folder.mkdirs() && new File(folder, "v.mpd").createNewFile());
        ContentValues row = new ContentValues();
        row.put("media_id", "m1");
        row.put("download_path", folder.getPath());
        // Inserts the offline_media row directly, with only media_id and download_path, and then
        // marks it for deletion through the store.
        store.getWritableDatabase().insert("offline_media", null, row);
        store.setMarked("m1", true);

        // The worker reads media_id from its input Data; for a known, marked id it returns success
        // and the store stops reporting the media at once.
        assertEquals(Result.success(), run(DeleteOfflineMediaWorker.class, new Data.Builder().putString("media_id", "m1").build()));
        assertFalse(store.hasMedia("m1"));
        // Polls at most 100 times at 20 ms, about 2 s, because the path is cleared later; a slower
        // purge fails the asserts below.
        for (int i = 0; i < 100 && store.getDownloadPath("m1") != null; i++) {
            Thread.sleep(20);  // the purge runs on the download manager's delete thread
        }
        assertNull(store.getDownloadPath("m1"));
        assertFalse(folder.exists());

        // m2 was never inserted, so the worker answers retry rather than success or failure.
        assertEquals(Result.retry(), run(DeleteOfflineMediaWorker.class, new Data.Builder().putString("media_id", "m2").build()));
    }

    @Test
    public void usageSyncerPostsTheGuardedCallsAndClearsThemOnlyOn200() throws Exception {
        // Each counted call becomes a usage entry per function name: two pauses and one resume
        // give two rows, with counts 2 and 1.
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        manager.pauseDownloads();
        manager.pauseDownloads();
        manager.resumeDownloads();

        // no ANDROID_ID: the body lacks device_id, the server answers 400 and the rows stay
        assertEquals(Result.success(), run(ApiUsageDataSyncer.class, Data.EMPTY));
        assertEquals(2, store.getUsageEntries().size());

        // With ANDROID_ID set the body carries device_id, so this post gets a 200.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        assertEquals(Result.success(), run(ApiUsageDataSyncer.class, Data.EMPTY));
        // fns maps each function name to its call count in the body the server accepted.
        JSONObject fns = lastAnswer(ApiUsageDataSyncer.class).getJSONObject("fns");
        assertEquals(2, fns.length());
        assertEquals(2, fns.getInt("VdoDownloadManager.pauseDownloads"));
        assertEquals(1, fns.getInt("VdoDownloadManager.resumeDownloads"));
        // The rows are deleted only after the 200.
        assertTrue(store.getUsageEntries().isEmpty());
    }

    @Test
    public void crashSyncerPostsTheRecordedErrorsAndClearsThemOnlyOn200() throws Exception {
        // Records two errors, the second with a null second argument, which recordError accepts.
        store.recordError(new IllegalStateException("first"), "a");
        store.recordError(new IllegalStateException("second"), null);

        // Without ANDROID_ID the post is refused, yet the worker still returns success and keeps
        // both logs for a later run.
        assertEquals(Result.success(), run(CrashLogSyncer.class, Data.EMPTY));
        assertEquals(2, store.getCrashLogs().size());

        // the server answers 200 only when each object has the device and session fields
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        assertEquals(Result.success(), run(CrashLogSyncer.class, Data.EMPTY));
        // received is the number of crash objects the server accepted, one per recorded error.
        assertEquals(2, lastAnswer(CrashLogSyncer.class).getInt("received"));
        assertTrue(store.getCrashLogs().isEmpty());
    }
}
