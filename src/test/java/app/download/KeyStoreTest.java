/*
 * Exercises the download key store against Robolectric's application: saved playback positions
 * with their save time, marked media ids, per-function usage counts and crash logs. The crash case
 * goes through DlServiceSpec. It shows that a failed spec parse writes a crash log with the bad
 * spec text, the exception trace and a UTC time.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.exoplayer.offline.Download;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usage.ApiUsage;
import usage.CrashLog;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    private final KeyStore store = KeyStore.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void savedPositionComesBackWithItsDateAndIsNotOverwrittenByInit() {
        long before = System.currentTimeMillis();
        store.savePosition("v1", "75000");
        store.setSessionEnded("v1", true);
        // initPosition must not replace a position already saved, but it does store one for an id
        // that has none.
        store.initPosition("v1", "0");
        store.initPosition("v2", "1000");

        Pair<String, Date> saved = store.getPosition("v1");
        assertEquals("75000", saved.first);
        // The saved date lies between the time taken before saving and now.
        assertTrue(saved.second.getTime() >= before && saved.second.getTime() <= System.currentTimeMillis());
        assertEquals("1000", store.getPosition("v2").first);
        assertNull(store.getPosition("unknown"));
    }

    @Test
    public void marksRoundTripAndClear() {
        store.setMarked("m1", true);
        store.setMarked("m2", true);
        // Marking twice must not duplicate the id, and the list keeps marking order.
        store.setMarked("m2", true);
        assertEquals(Arrays.asList("m1", "m2"), store.getMarkedIds());
        assertTrue(store.hasMedia("m1"));

        // Afterwards the marked list is empty, which shows that removing the media also dropped
        // its mark.
        store.removeMedia("m1");
        store.setMarked("m2", false);
        assertFalse(store.hasMedia("m1"));
        assertEquals(Collections.emptyList(), store.getMarkedIds());
    }

    @Test
    public void usageAndCrashRowsRoundTripAndClear() {
        store.countUsage("VdoDownloadManager", "enqueue");
        store.countUsage("VdoDownloadManager", "enqueue");
        store.countUsage("VdoPlayerUIFragment", "onCreate");
        // Calls are counted per module and function pair: three calls give two rows, one of them
        // with count 2.
        List<ApiUsage> usage = store.getUsageEntries();
        assertEquals(2, usage.size());
        // Row order is not relied on, so the enqueue row is picked by its function name.
        ApiUsage enqueue = usage.get(0).getFunction().equals("enqueue") ? usage.get(0) : usage.get(1);
        assertEquals("VdoDownloadManager", enqueue.getModule());
        assertEquals(2, enqueue.count);

        // a download whose stored spec cannot be parsed is recorded as a crash log
        byte[] data = "{\"dlspec\": \"not a spec\"}".getBytes(StandardCharsets.UTF_8);
        Download download = new Download(new androidx.media3.exoplayer.offline.DownloadRequest.Builder(
                "v1", Uri.parse("https://cdn.playback.example/v1.mpd")).setData(data).build(),
                Download.STATE_COMPLETED, 0, 0, 0, 0, 0);
        assertNull(DlServiceSpec.fromDownload(download, RuntimeEnvironment.getApplication()));
        List<CrashLog> logs = store.getCrashLogs();
        assertEquals(1, logs.size());
        // The crash data is the dlspec value itself, not the whole download data.
        assertEquals("not a spec", logs.get(0).getCrashData());
        assertTrue(logs.get(0).getStackTrace().contains("JSONException"));
        assertTrue(logs.get(0).getCrashTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

        store.clearUsage();
        store.clearCrashLogs();
        assertTrue(store.getUsageEntries().isEmpty());
        assertTrue(store.getCrashLogs().isEmpty());
    }
}
