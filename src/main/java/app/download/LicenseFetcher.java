/*
 * Turns the callback-based SnRequest into a blocking call. awaitResult posts the send onto a
 * dedicated handler thread, then waits on a ConditionVariable. onResponse or onError stores the
 * outcome, quits that thread and opens the condition.
 */
package app.download;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import app.hls.player.PlayerError;
import app.secure.SnRequest;
import app.secure.SnResponse;

public class LicenseFetcher implements SnRequest.Callback {
    private final SnRequest fetcher;
    private final ConditionVariable condition;
    private final HandlerThread thread;
    private SnResponse result;
    private PlayerError error;

    public LicenseFetcher(Context context, String snvAk, String otp, String assetId) {
        fetcher = new SnRequest(context, snvAk, otp, assetId);
        condition = new ConditionVariable();
        thread = new HandlerThread("SNHC");
        thread.start();
    }

    private void requestLicense() {
        fetcher.send(LicenseFetcher.this);
    }

    @Override
    public void onResponse(SnResponse snResponse) {
        result = snResponse;
        thread.quit();
        condition.open();
    }

    @Override
    public void onError(PlayerError playerError) {
        error = playerError;
        thread.quit();
        condition.open();
    }

    // Blocks until the request thread delivers a response or an error
    public SnResponse awaitResult() throws FetchException {
        // Closing first makes block wait for this request's callback rather than passing straight
        // through.
        condition.close();
        new Handler(thread.getLooper()).post(LicenseFetcher.this::requestLicense);
        condition.block();
        // A stored error takes precedence; otherwise the stored response is returned.
        if (error != null) {
            throw new FetchException(error);
        }
        return result;
    }

    public static final class FetchException extends Exception {
        public final PlayerError cause;

        public FetchException(PlayerError cause) {
            this.cause = cause;
        }
    }
}
