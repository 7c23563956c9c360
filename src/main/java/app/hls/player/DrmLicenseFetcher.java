/*
 * Supplies DRM key and provisioning responses to the media3 player, choosing per instance between
 * failing every key request, passing key requests to a delegate callback, or posting them as a
 * JSON token to a license server and decoding the Base64 license in its reply. Provisioning always
 * goes to the delegate, whatever the flags. Server and transport failures become LicenseException,
 * which records the request kind, the server's error code and whether a retry makes sense.
 * LoadErrorPolicy reads that flag so the player stops retrying requests the server rejected with a
 * positive code.
 */
package app.hls.player;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import androidx.media3.datasource.DataSpec;

import net.HttpEngineProvider;
import app.util.AppLog;
import app.playback.PlayRequest;
import app.secure.SnResponse;

public class DrmLicenseFetcher implements MediaDrmCallback {

    private final Context context;
    private final boolean blocked;
    private final String licenseUrl;
    private final boolean wrapped;
    private final PlayRequest wrappedParams;
    private final SnResponse requestParams;
    private final MediaDrmCallback delegate;
    /**
     * May be null, in which case timing is simply not reported.
     */
    private final ResponseTimingListener responseTimingListener;
    /**
     * Stays null when the shorter constructor is used; it is passed as-is to the token builder on
     * every wrapped key request.
     */
    private String sessionId = null;

    public interface ResponseTimingListener {
        /** called for every wrapped license response */
        void onResponseTiming(String response, long responseTime);
    }

    /**
     * constructor
     * @param blocked indicate if drm is blocked. In this case, all key requests fail
     * @param wrapped indicate if key requests are wrapped for drm license server
     * @param wrappedParams applicable only for wrapped reqs, request parameters in wrapped form
     * @param licenseUrl applicable only for wrapped reqs, url for drm license server for wrapped reqs
     * @param delegate performs provision requests and, for non-wrapped reqs, key requests
     * @param responseTimingListener applicable only for wrapped reqs
     */
    public DrmLicenseFetcher(Context context, boolean blocked, boolean wrapped, PlayRequest wrappedParams, SnResponse requestParams, String licenseUrl, MediaDrmCallback delegate, ResponseTimingListener responseTimingListener) {
        // A wrapped fetcher needs both the request parameters and a non-empty server URL, so an
        // incomplete one is rejected here rather than at the first key request.
        if(wrapped && (wrappedParams == null || AppLog.isEmpty(licenseUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.context = context;
        this.blocked = blocked;
        this.licenseUrl = licenseUrl;
        this.wrapped = wrapped;
        this.wrappedParams = wrappedParams;
        this.requestParams = requestParams;
        this.delegate = delegate;
        this.responseTimingListener = responseTimingListener;
    }

    //this constructor also receives sessionId, which is sent in the token
    public DrmLicenseFetcher(Context context, boolean blocked, boolean wrapped, PlayRequest wrappedParams, SnResponse requestParams, String licenseUrl, MediaDrmCallback delegate, ResponseTimingListener responseTimingListener, String sessionId) {
        if (wrapped && (wrappedParams == null || AppLog.isEmpty(licenseUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.context = context;
        this.blocked = blocked;
        this.licenseUrl = licenseUrl;
        this.wrapped = wrapped;
        this.wrappedParams = wrappedParams;
        this.requestParams = requestParams;
        this.delegate = delegate;
        this.responseTimingListener = responseTimingListener;
        // The only difference from the other constructor: the session id is kept for the token.
        this.sessionId = sessionId;
    }

    /**
     * Builds the exception type the DRM callback contract allows to be thrown, with an empty URI,
     * no headers and zero bytes loaded, so only the cause carries information about the failure.
     */
    private static MediaDrmCallbackException wrapError(Throwable error) {
        return new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, new HashMap<>(), 0, error);
    }

    /**
     * Reads the whole body of a finished request, taking the normal stream for any 2xx status and
     * the error stream otherwise, so error bodies can still be parsed for a server code.
     */
    private static String readResponse(HttpURLConnection con) throws IOException {
        StringBuilder response = new StringBuilder();
        InputStream in;
        if (String.valueOf(con.getResponseCode()).startsWith("2")) {
            in = new BufferedInputStream(con.getInputStream());
        } else {
            in = new BufferedInputStream(con.getErrorStream());
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        // readLine strips line breaks, so a multi-line body comes back joined into one line; JSON
        // parsing is unaffected.
        while ((line = br.readLine()) != null) {
            response.append(line);
        }

        in.close();
        return response.toString();
    }

    @Override
    public MediaDrmCallback.Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        // A blocked fetcher fails every key request before any network or delegate work.
        if (blocked) {
            throw wrapError(new KeysExpiredException());
        }

        try {
            // Non-wrapped key requests go straight to the delegate, and its exceptions pass
            // through unchanged.
            if (!wrapped) {
                return delegate.executeKeyRequest(uuid, keyRequest);
            }

            JSONObject json = new JSONObject();
            // The raw key request bytes from the DRM framework are folded into a token together
            // with the play request, the session id and the request info; the server receives only
            // this single field.
            json.put("token", AppLog.buildToken(context, "wv", wrappedParams, sessionId, requestParams, keyRequest.getData()));
            String dataToSend = json.toString();

            // Wall-clock milliseconds around the POST alone; for example a start of 1000 and an
            // end of 1350 reports 350 to the listener together with the raw body.
            long requestStartTime = System.currentTimeMillis();
            String response = postLicenseRequest(dataToSend);
            long requestEndTime = System.currentTimeMillis();
            if (responseTimingListener != null) {
                responseTimingListener.onResponseTiming(response, requestEndTime - requestStartTime);
            }

            JSONObject responseJson = new JSONObject(response);
            // The server must answer with a JSON object whose "license" field is Base64; the
            // decoded bytes are handed back to the DRM framework as the key response.
            return new MediaDrmCallback.Response(Base64.decode(responseJson.getString("license"), Base64.NO_WRAP));
        } catch (LicenseException e) {
            // A LicenseException from the POST already carries the server's code, so it is wrapped
            // as it is; it must be caught before the IOException case below, which would otherwise
            // claim it.
            throw wrapError(e);
        } catch (IOException | JSONException e) {
            // Transport and parse failures get sub-code -1, which makes them retryable.
            throw wrapError(new LicenseException(ErrorType.KEY, e));
        }
    }

    @Override
    public MediaDrmCallback.Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        try {
            // Provisioning is never blocked or wrapped.
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            LicenseException licenseException = new LicenseException(ErrorType.PROVISION, e);
            // Keeps the delegate's request details and swaps in a PROVISION LicenseException as
            // the cause, so the retry policy and error handling see one exception type for both
            // request kinds.
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded, licenseException);
        } catch (Exception e) {
            // Any other failure, including runtime ones, is reported the same way with no request
            // details.
            throw wrapError(new LicenseException(ErrorType.PROVISION, e));
        }
    }

    /**
     * Overridable so the transport can be replaced; returns the body only on HTTP 200 and throws a
     * LicenseException otherwise.
     */
    protected String postLicenseRequest(String data) throws IOException {
        URL url = new URL(licenseUrl);
        // The connection comes from the app's shared HTTP engine rather than URL.openConnection.
        HttpURLConnection con = (HttpURLConnection) HttpEngineProvider.INSTANCE.get(context).getEngine().openConnection(url);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        // The body is written before connect and getResponseCode, which send the request and wait
        // for the reply.
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        wr.write(data);
        wr.flush();
        wr.close();
        con.connect();
        int responseCode = con.getResponseCode();
        String response = readResponse(con);

        // Only exactly 200 counts as success; other 2xx codes fall through to the error path.
        if (responseCode == 200) {
            return response;
        }

        int reason = -1; String message = null;
        Throwable cause = null;
        // Only a 403 body is parsed for a server code and message; when parsing fails, the parse
        // error becomes the cause and the code stays -1.
        if (responseCode == 403) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("code")) {
                    reason = json.getInt("code");
                }
                if (json.has("message")) {
                    message = json.getString("message");
                }
            } catch (JSONException | NullPointerException e) {
                cause = e;
            }
        }

        // For example a 403 with body {"code":12} gives sub-code 12, which is not retryable, while
        // a 500 or a malformed 403 body gives -1, which stays retryable.
        throw new LicenseException(ErrorType.KEY, reason, message, responseCode, cause);
    }

    /**
     * Disables retries for license errors that carry a positive error code from the license server.
     */
    public static final class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        /**
         * Returning C.TIME_UNSET tells the player the load error is fatal, so non-retryable
         * license errors fail at once instead of being retried with the default back-off.
         */
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            IOException err = loadErrorInfo.exception;
            if (err instanceof LicenseException) {
                boolean retryable = ((LicenseException) err).retryable;
                if (!retryable) {
                    return C.TIME_UNSET;
                }
            }

            // Every other error, including retryable license errors, keeps the default retry
            // timing.
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

    /**
     * Tells whether a failure came from a provisioning request or a key request.
     */
    enum ErrorType {
        PROVISION, KEY;
    }

    /**
     * Extends IOException so it can travel through the player's load-error path and reach
     * LoadErrorPolicy.
     */
    public static class LicenseException extends IOException {
        public final ErrorType errorType;
        public final int subCode;
        /**
         * The server's own message, held apart from the throwable message, which comes from the
         * cause; null unless a 403 body had a "message" field.
         */
        public final String message;
        public final int responseCode;
        public final boolean retryable;

        LicenseException(ErrorType errorType, int code, String message, int responseCode, Throwable cause) {
            super(cause);
            this.errorType = errorType;
            this.subCode = code;
            this.message = message;
            this.responseCode = responseCode;
            // Any code of zero or below means the server gave no specific rejection, so a retry is
            // allowed; only positive server codes disable retries.
            this.retryable = code <= 0;
        }

        LicenseException(ErrorType errorType, Throwable cause) {
            // Used for failures with no server answer: sub-code and response code are both -1, so
            // the error is retryable.
            this(errorType, -1, null, -1, cause);
        }
    }
}
