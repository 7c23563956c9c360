package app.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.hls.player.DrmLicenseFetcher;
import app.playback.PlayRequest;
import app.secure.SnManager;
import app.secure.SnResponse;
import app.util.AppLog;

import i1.e0_2;
import i1.m_2;
import i1.o0_2;
import i1.t_2;

import org.json.JSONException;
import org.json.JSONObject;

import s0.x_2;

public class OfflineLicenseDownloader {
    private final o0_2 downloader;
    private final Context context;
    private String annotationCode;

    public OfflineLicenseDownloader(Context ctx, y0.p_2.b_2 httpFactory,
                                    String licenseUrl, String licenseTokenParams,
                                    SnResponse snResponse) throws JSONException {
        // Token params select the machine-locked path: the license URL loses its "/wv" suffix, and
        // the params must contain "otp" and "playbackInfo".
        boolean fromMachineLocked = licenseTokenParams != null;
        PlayRequest request = null;
        if (fromMachineLocked) {
            licenseUrl = stripWvSuffix(licenseUrl);
            JSONObject object = new JSONObject(licenseTokenParams);
            String otp = object.getString("otp");
            String extra = object.getString("playbackInfo");
            request = PlayRequest.create(otp, extra);
        }

        this.context = ctx;
        this.downloader = new o0_2(
                new i1.h_2.b_2()
                        .g(s0.k_2.d, e0_2.d)
                        .c(new DrmLicenseFetcher.LoadErrorPolicy())
                        .b(null)
                        .a(
                                new DrmLicenseFetcher(ctx, false, fromMachineLocked,
                                        request, snResponse,
                                        licenseUrl,
                                        new i1.f0_2(licenseUrl, false, httpFactory),
                                        this::handleCallback
                                )
                        ),
                new t_2.a_2()
        );
    }

    private void sendReVerify(String reVerifyString) {
        SnManager snManager = SnManager.getInstance();
        snManager.reVerify(context, reVerifyString);
    }

    /**
     * Called with each license response body. Absent keys are ignored. A body that is not JSON is
     * rethrown unchecked into the license fetcher.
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
            AppLog.logError(TAG, Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Cuts at the first "/wv", so "/lic/wv/k" becomes "/lic". A URL without "/wv" is rejected with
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

    public Pair<Long, Long> getDurations(byte[] keySetId) throws m_2.a_2 {
        return downloader.j(keySetId);
    }

    /**
     * Null until a license response carrying "annotationCode" has been handled.
     */
    public String getAnnotationCode() {
        return annotationCode;
    }

    public byte[] downloadKeys(x_2 period) throws m_2.a_2 {
        return downloader.i(period);
    }

    /**
     * Call after getDurations, which still needs the downloader.
     */
    public void release() {
        downloader.s();
    }

    private static final String TAG = "OfflineLicenseDownloader";
}
