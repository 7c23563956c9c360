/*
 * Checks that the licence fetcher's load-error policy gives up on a licence error that carries the
 * server's own code, and retries one that has only a lower-level cause.
 */
package app.hls.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmLicenseFetcherTest {

    /**
     * Builds the error info for the first failed attempt (error count 1) of a DRM load, and asks
     * the policy for its retry delay. C.TIME_UNSET means "do not retry".
     */
    private static long retryDelay(IOException error) {
        LoadErrorInfo info = new LoadErrorInfo(new LoadEventInfo(0, new DataSpec(Uri.parse("https://lic.example/")), 0),
                new MediaLoadData(C.DATA_TYPE_DRM), error, 1);
        return new DrmLicenseFetcher.LoadErrorPolicy().getRetryDelayMsFor(info);
    }

    /** A refusal with the server's code is final; a failure with no server code is retried. */
    @Test
    public void onlyLicenceErrorsWithoutAServerCodeAreRetried() {
        DrmLicenseFetcher.ErrorType key = DrmLicenseFetcher.ErrorType.KEY;
        // A KEY error with server code 2023, message "refused" and HTTP status 403 is treated as
        // final.
        assertEquals(C.TIME_UNSET, retryDelay(new DrmLicenseFetcher.LicenseException(key, 2023, "refused", 403, null)));
        // A KEY error wrapping a plain IOException has no server code and gets a retry delay.
        assertNotEquals(C.TIME_UNSET, retryDelay(new DrmLicenseFetcher.LicenseException(key, new IOException())));
    }
}
