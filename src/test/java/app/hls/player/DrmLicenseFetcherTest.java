package app.hls.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession.DrmSessionException;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;
import testing.PlayerRig;

@RunWith(RobolectricTestRunner.class)
public class DrmLicenseFetcherTest {

    /**
     * The wrapped key request of an online DASH video, as VdoDashPlayer builds its fetcher (no DRM
     * session can open under Robolectric, so the fetcher is driven with a KeyRequest): the stand-in
     * licence server refuses with 403 {"code": 2023}, which is not retried and becomes error 2023
     * with the server's message.
     */
    @Test
    public void aRefusedLicenceIsANonRetryableErrorWithTheServerCode() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        String licenseUrl = "https://license.playback.example/lic/drm1";
        DrmLicenseFetcher fetcher = new DrmLicenseFetcher(context, false, true,
                PlayerRig.request("drm1").build(), null, licenseUrl,
                new HttpMediaDrmCallback(licenseUrl, true, new DefaultHttpDataSource.Factory()), null, null);
        MediaDrmCallbackException refusal = null;
        try {
            fetcher.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1, 2, 3}, ""));
            fail("licence granted");
        } catch (MediaDrmCallbackException e) {
            refusal = e;
        }

        DrmLicenseFetcher.LicenseException cause = (DrmLicenseFetcher.LicenseException) refusal.getCause();
        assertEquals(403, cause.responseCode);
        assertFalse(cause.retryable);
        LoadErrorInfo info = new LoadErrorInfo(new LoadEventInfo(0, new DataSpec(Uri.parse(licenseUrl)), 0),
                new MediaLoadData(C.DATA_TYPE_DRM), cause, 1);
        assertEquals(C.TIME_UNSET, new DrmLicenseFetcher.LoadErrorPolicy().getRetryDelayMsFor(info));

        PlayerError error = new VdoDashPlayer(context, null, null).mapPlaybackError(
                ExoPlaybackException.createForSource(new DrmSessionException(refusal,
                        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED),
                        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED));
        assertEquals(2023, error.code);
        assertEquals("no Widevine licence can be issued for drm1 here", error.message);
    }
}
