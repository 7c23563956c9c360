/*
 * Runs two blocking steps in order, and the SN response from the first is an input to the licence
 * download. A DownloadException from either step ends in onError with no onSuccess. Otherwise
 * onSuccess receives the key set id and annotation code from the returned pair. Each fetch call
 * produces exactly one callback, unless the success callback itself throws.
 */
package app.offline.download;

import android.content.Context;
import android.util.Pair;

import app.download.DownloadException;
import app.download.DownloadRequest;
import app.download.LicenseDownloadStep;
import app.secure.SnResponse;

/**
 * Fetches the offline licence of one download request: the SN step, then the licence itself. Runs
 * on the calling thread, which must not be the main thread; the callback is called before fetch()
 * returns.
 */
public class LicenseFetcher {
    public interface Callback {
        void onError(DownloadException exception);

        void onSuccess(byte[] keySetId, String annotationCode);
    }

    private final Context context;
    private final DownloadRequest request;
    private final Callback callback;

    public LicenseFetcher(Context context, DownloadRequest request, Callback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void fetch() {
        Pair<byte[], String> licence;
        try {
            // Must come first, since downloadLicense takes its result.
            SnResponse snResponse = LicenseDownloadStep.fetchSnvKey(context, request);
            licence = LicenseDownloadStep.downloadLicense(context, request, snResponse);
        } catch (DownloadException e) {
            callback.onError(e);
            return;
        }
        // Called outside the try, so an exception thrown by onSuccess reaches the caller of fetch
        // instead of being turned into onError.
        callback.onSuccess(licence.first, licence.second);
    }
}
