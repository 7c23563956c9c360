/*
 * Ends the attestation step of a licence request in error 1252 on every call. send checks Google
 * Play services only to word the reason text, then posts the error to the main looper.
 */
package app.secure;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.hls.ErrorCodes;
import app.hls.player.ErrorInfo;
import app.hls.player.PlayerError;

/**
 * The attestation (SN) step of a licence request, keyed by the SN mode (the attestation API key).
 * The attestation runs in Google Play services, and this build bundles no attestation client, so
 * the step checks for Play services and then ends in error 1252. Callbacks come on the main
 * thread, never on the caller's.
 */
public class SnRequest {

    public interface Callback {
        void onResponse(SnResponse response);

        void onError(PlayerError error);
    }

    private final Context context;

    public SnRequest(Context context, String snMode, String accessToken, String snNumber) {
        this.context = context;
    }

    public void send(final Callback callback) {
        String reason;
        try {
            // This call can throw at runtime, hence the catch. Every branch ends in the same error
            // code, and only the reason text differs.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            reason = status == ConnectionResult.SUCCESS
                    ? "no attestation client in this build"
                    : "Google Play services unavailable: " + GoogleApiAvailability.getInstance().getErrorString(status);
        } catch (RuntimeException e) {
            reason = "Google Play services unavailable: " + e.getMessage();
        }
        final PlayerError error = new PlayerError(1252, ErrorCodes.getMessage(1252),
                new ErrorInfo("SnUnavailable", -1, null, reason));
        // Posted even when send runs on the main thread, so the callback always runs after send
        // has returned.
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(error));
    }
}
