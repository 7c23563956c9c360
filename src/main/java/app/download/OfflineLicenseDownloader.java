/*
 * Wraps media3's OfflineLicenseHelper, set up for Widevine through the framework MediaDrm, with
 * license requests going through DrmLicenseFetcher. When token parameters are given, the license
 * URL is shortened and a PlayRequest is built from them. DrmLicenseFetcher passes license response
 * bodies to handleCallback, which records the annotation code and may start an SnManager
 * re-verify. Callers download keys, then query durations, then release the helper.
 */
package app.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.hls.player.DrmLicenseFetcher;
import app.playback.PlayRequest;
import app.secure.SnManager;
import app.secure.SnResponse;
import app.util.AppLog;

import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.Format;

public class OfflineLicenseDownloader {
    private final OfflineLicenseHelper downloader;
    private final Context context;
    private String annotationCode;

    public OfflineLicenseDownloader(Context ctx, HttpDataSource.Factory httpFactory,
                                    String licenseUrl, String licenseTokenParams,
                                    SnResponse snResponse) throws JSONException {
        // Token parameters switch on the machine-locked path; without them request stays null and
        // the URL is used unchanged.
        boolean fromMachineLocked = licenseTokenParams != null;
        PlayRequest request = null;
        if (fromMachineLocked) {
            licenseUrl = stripWvSuffix(licenseUrl);
            // Both "otp" and "playbackInfo" must exist, otherwise a JSONException leaves the
            // constructor.
            JSONObject object = new JSONObject(licenseTokenParams);
            String otp = object.getString("otp");
            String extra = object.getString("playbackInfo");
            request = PlayRequest.create(otp, extra);
        }

        this.context = ctx;
        // The possibly shortened URL feeds both DrmLicenseFetcher and the HttpMediaDrmCallback,
        // and handleCallback is bound here as the response hook.
        this.downloader = new OfflineLicenseHelper(
                new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setLoadErrorHandlingPolicy(new DrmLicenseFetcher.LoadErrorPolicy())
                        .setKeyRequestParameters(null)
                        .build(
                                new DrmLicenseFetcher(ctx, false, fromMachineLocked,
                                        request, snResponse,
                                        licenseUrl,
                                        new HttpMediaDrmCallback(licenseUrl, false, httpFactory),
                                        this::handleCallback
                                )
                        ),
                new DrmSessionEventListener.EventDispatcher()
        );
    }

    private void sendReVerify(String reVerifyString) {
        SnManager snManager = SnManager.getInstance();
        snManager.reVerify(context, reVerifyString);
    }

    /**
     * The response time is ignored. A body that is not JSON is logged and rethrown as
     * IllegalArgumentException into the license flow.
     */
    private void handleCallback(String body, long respTimeMS) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("annotationCode")) {
                annotationCode = json.getString("annotationCode");
            }
            if (json.has("reVerifyString")) {
                sendReVerify(json.getString("reVerifyString"));
            }
        } catch (JSONException e) {
            AppLog.error(TAG, Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Cuts at the first "/wv", so "a/lic/wv/x" becomes "a/lic"; a URL without "/wv" throws
     * IllegalArgumentException.
     */
    private static String stripWvSuffix(String licenseUrl) {
        int wvIndex = licenseUrl.indexOf("/wv");
        String licenseUrlNoWv;
        if (wvIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            licenseUrlNoWv = licenseUrl.substring(0, wvIndex);
        }
        return licenseUrlNoWv;
    }

    /**
     * Returns the remaining license and playback seconds for the key set, as OfflineLicenseHelper
     * reports them.
     */
    public Pair<Long, Long> getDurations(byte[] keySetId) throws DrmSession.DrmSessionException {
        return downloader.getLicenseDurationRemainingSec(keySetId);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    /**
     * Returns the key-set id of the downloaded offline license; the license response reaches
     * handleCallback during this call.
     */
    public byte[] downloadKeys(Format format) throws DrmSession.DrmSessionException {
        return downloader.downloadLicense(format);
    }

    public void release() {
        downloader.release();
    }

    private static final String TAG = "OfflineLicenseDownloader";
}
