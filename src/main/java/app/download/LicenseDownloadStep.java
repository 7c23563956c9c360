/*
 * Fetches an offline DRM license for a DownloadRequest. fetchSnvKey can first obtain an
 * SnResponse, blocking on LicenseFetcher. downloadLicense then calls acquireLicense, which loads
 * the DASH manifest, reads the DRM init data of the first period and has OfflineLicenseDownloader
 * download the keys. The result pairs the key-set id with the annotation code captured from the
 * license response, and failures leave as DownloadException with numeric codes.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import app.hls.player.DrmLicenseFetcher;
import app.secure.SnManager;
import app.secure.SnResponse;
import app.util.AppLog;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.common.Format;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseDownloadStep {
    /**
     * Maps every failure to a DownloadException code. The wrapper exception with no recognised
     * cause, UnsupportedDrmException and IllegalStateException all give 1060. IO, JSON and interrupts give 1050. A
     * LicenseException found in the cause chain supplies its own codes.
     */
    public static Pair<byte[], String> downloadLicense(Context context, DownloadRequest request, SnResponse snResponse) throws DownloadException {
        try {
            // Makes the catch clauses for these checked exceptions legal
            if (false) {
                throw (UnsupportedDrmException) null;
            }
            if (false) {
                throw (InterruptedException) null;
            }
            return acquireLicense(context, request, snResponse);
        } catch (DrmSession.DrmSessionException e) {
            // cause starts as the wrapper and is replaced by a nested LicenseException when one is
            // found, so the thrown DownloadException points at the most specific known cause.
            Throwable cause = e;
            int error = 1060;
            int subError = -1;
            String msg = cause.getClass().getSimpleName() + ": " + cause.getMessage();
            DrmLicenseFetcher.LicenseException licenseException = findCause(e);
            if (licenseException != null) {
                cause = licenseException;
                int errorCode = licenseException.subCode;
                // Among sub-codes 2029 to 2038 only 2036 triggers an action: it clears the
                // SnManager session before the error is rethrown.
                if (errorCode >= 2029 && errorCode <= 2038) {
                    switch (errorCode) {
                        case 2036:
                            SnManager.getInstance().clearSession(context);
                            break;
                    }
                }
                // Here the LicenseException's subCode becomes the main code and its responseCode
                // becomes the sub-code.
                error = licenseException.subCode;
                subError = licenseException.responseCode;
                msg = licenseException.message != null ? licenseException.message : licenseException.getClass().getSimpleName();
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                error = 1050;
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException denied = (HttpDataSource.InvalidResponseCodeException) e.getCause();
                    subError = denied.responseCode;
                    msg = "License denied: " + subError;
                }
            }
            DownloadException exception = new DownloadException(error, subError, msg, cause);
            throw exception;
        } catch (UnsupportedDrmException | IllegalStateException e) {
            throw new DownloadException(1060, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (IOException | JSONException e) {
            throw new DownloadException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new DownloadException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Only the first period of the manifest is used for keys. getDurations needs the live
     * downloader, so release() must stay after it; it also runs when a step throws.
     */
    public static Pair<byte[], String> acquireLicense(Context context, DownloadRequest request, SnResponse snResponse)
            throws DrmSession.DrmSessionException, JSONException, IOException {
        AppLog.info(TAG, "get lic");
        // One factory serves the manifest, format and license requests, so all three send the same
        // user agent.
        String userAgent = AppLog.userAgent(context, TAG);
        HttpDataSource.Factory builder = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        DashManifest manifest = DashUtil.loadManifest(builder.createDataSource(), Uri.parse(request.manifestUrl));
        Format period = DashUtil.loadFormatWithDrmInitData(builder.createDataSource(), manifest.getPeriod(0));

        OfflineLicenseDownloader downloader = new OfflineLicenseDownloader(
                context,
                builder,
                request.licenseUrl,
                request.licenseTokenParams,
                snResponse
        );
        try {
            byte[] keySetId = downloader.downloadKeys(period);
            // A null key-set id becomes IllegalStateException, which downloadLicense reports as
            // 1060.
            if (keySetId == null) throw new IllegalStateException("null ks");
            AppLog.info(TAG, "ksid " + keySetId.length + " bytes");
            // Read only after downloadKeys, because the annotation code is set by the
            // license-response callback during that download; it may still be null.
            String ac = downloader.getAnnotationCode();
            AppLog.info(TAG, "ac " + ac);
            // The durations are only logged and are not part of the result.
            Pair<Long, Long> durations = downloader.getDurations(keySetId);
            AppLog.info(TAG, "duration license " + durations.first + ", playback " + durations.second);

            return Pair.create(keySetId, ac);
        } finally {
            downloader.release();
        }
    }

    /**
     * Walks the cause chain starting below the wrapper and returns the first LicenseException, or
     * null when the chain holds none.
     */
    public static DrmLicenseFetcher.LicenseException findCause(DrmSession.DrmSessionException e) {
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof DrmLicenseFetcher.LicenseException) {
                return (DrmLicenseFetcher.LicenseException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    /**
     * Returns null with no network call when there are no token parameters or they lack "snv_ak".
     * When "snv_ak" is present, "otp" must be present too, or the JSONException becomes code 1050.
     */
    public static SnResponse fetchSnvKey(Context context, DownloadRequest request) throws DownloadException {
        String otp = null, snvAk = null;
        if (request.licenseTokenParams != null) {
            try {
                JSONObject ltp = new JSONObject(request.licenseTokenParams);
                if (ltp.has("snv_ak")) {
                    otp = ltp.getString("otp");
                    snvAk = ltp.getString("snv_ak");
                }
            } catch (JSONException e) {
                throw new DownloadException(1050,
                        -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        if (snvAk != null) {
            LicenseFetcher fetcher = new LicenseFetcher(context, snvAk, otp, null);
            try {
                // Blocks the calling thread until the request thread answers; a FetchException
                // becomes code 1051 with the PlayerError's message.
                return fetcher.awaitResult();
            } catch (LicenseFetcher.FetchException e) {
                throw new DownloadException(1051,
                        -1, e.cause.message, e);
            }
        }
        return null;
    }

    private static final String TAG = "OffLicDlStep";
}
