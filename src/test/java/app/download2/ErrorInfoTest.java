/*
 * Checks that ErrorInfo.fromRecord turns a media3 Download into the SDK's record: the state
 * number, the fields read from the request's JSON data, the sizes and the reason. Each case is
 * built by download(), which keeps one fixed request and varies only the state, the content length
 * and the bytes downloaded. The stop reason and the failure reason are set so that a test can tell
 * which one fromRecord reads for each state.
 */
package app.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorInfoTest {

    /**
     * Start and update times are fixed at 10 and 20. Stop reason 7 is set only for STATE_STOPPED,
     * and FAILURE_REASON_UNKNOWN only for STATE_FAILED, so a reason seen in any other state would
     * have to come from neither field.
     */
    private static Download download(int state, long contentLength, long bytesDownloaded) {
        DownloadRequest request = new DownloadRequest.Builder("v1", Uri.parse("https://cdn.example/v1/manifest.mpd"))
                .setData(("{\"title\": \"T\", \"saved_offline\": true, \"localStorageFolder\": \"/r/exoplayer\"}")
                        .getBytes(StandardCharsets.UTF_8))
                .build();
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = bytesDownloaded;
        return new Download(request, state, 10, 20, contentLength, state == Download.STATE_STOPPED ? 7 : 0,
                state == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : Download.FAILURE_REASON_NONE,
                progress);
    }

    @Test
    public void media3StatesBecomeSdkStates() {
        // Each row pairs a media3 state with the SDK state number it must map to. Every case uses
        // length 100 and no bytes, so only the state differs.
        int[][] states = {
                {Download.STATE_QUEUED, 0}, {Download.STATE_STOPPED, 1}, {Download.STATE_DOWNLOADING, 2},
                {Download.STATE_REMOVING, 3}, {Download.STATE_RESTARTING, 4}, {Download.STATE_COMPLETED, 5},
                {Download.STATE_FAILED, 6}};
        for (int[] state : states) {
            assertEquals(state[1], ErrorInfo.fromRecord(download(state[0], 100, 0)).state);
        }
    }

    @Test
    public void recordReadsRequestDataSizesAndReasons() {
        // A running download with an unknown length (C.LENGTH_UNSET) and 40 bytes so far.
        ErrorInfo running = ErrorInfo.fromRecord(download(Download.STATE_DOWNLOADING, C.LENGTH_UNSET, 40));
        assertEquals("v1", running.request.mediaId);
        assertEquals("T", running.request.title);
        assertTrue(running.savedOffline);
        assertEquals("/r/exoplayer", running.path);
        // While downloading, an unknown length is passed through as -1 rather than replaced by the
        // bytes so far.
        assertEquals(-1, running.sizeBytes);
        assertEquals(40, running.downloadedBytes);

        // A completed download with an unknown length reports its downloaded bytes as its size
        // (102 in, 102 out). With a known length of 500, that length is kept.
        assertEquals(102, ErrorInfo.fromRecord(download(Download.STATE_COMPLETED, C.LENGTH_UNSET, 102)).sizeBytes);
        assertEquals(500, ErrorInfo.fromRecord(download(Download.STATE_COMPLETED, 500, 500)).sizeBytes);
        // A stopped download reports its stop reason (7), and a failed one reports its failure
        // reason.
        assertEquals(7, ErrorInfo.fromRecord(download(Download.STATE_STOPPED, 500, 40)).reason);
        assertEquals(Download.FAILURE_REASON_UNKNOWN, ErrorInfo.fromRecord(download(Download.STATE_FAILED, 500, 40)).reason);
    }
}
