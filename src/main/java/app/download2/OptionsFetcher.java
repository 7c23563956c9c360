/*
 * Fetches the download options of one video in two chained network steps. fetchOptions decodes the
 * playback info and asks MetaFetcher for the metadata spec. onFetched checks that the spec offers
 * DASH, keeps the spec text and hands the DASH URL to TrackExtractor. onTracksExtracted then
 * builds DownloadOptions from the spec and the track set. Each failure goes through fail, so the
 * caller's Callback receives exactly one answer, posted to the main thread. The fields written in
 * fetchOptions and onFetched are read by the later callbacks, so an instance must not be reused
 * while a request is running.
 */
package app.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.download.TrackExtractor;
import app.download.TrackSet;
import app.hls.LicenseMetadata;
import app.media.ContentInfo;
import app.model.SubtitleTrack;
import app.playback.PlayRequest;
import app.util.AppLog;
import meta.MetaFetcher;
import model.SpecError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download options of one video: its metadata spec from the metadata API (as the player fetches
 * it), then the tracks of its DASH manifest. One request per instance; callbacks on the main
 * thread.
 */
public class OptionsFetcher implements MetaFetcher.Listener, TrackExtractor.TrackCallback {
    private static final String TAG = "OptionsFetcher";

    public interface Callback {
        void onOptionsReceived(DownloadOptions options);

        void onOptionsNotReceived(SpecError error);
    }

    private final Context context;
    /**
     * Both answers are posted through this handler, so the Callback always runs on the main thread
     * whichever thread reported the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * token, playbackInfo, mediaId and callback are set by fetchOptions before any network call;
     * spec is set only once the DASH check has passed.
     */
    private String token;
    private String playbackInfo;
    private String mediaId;
    private String spec;
    private Callback callback;

    public OptionsFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Decoding errors are reported as 4101 without any network call; otherwise the answer arrives
     * later through onFetched or onFetchFailed.
     */
    public void fetchOptions(String otp, String playbackInfo, String playerId, Callback callback) {
        this.token = otp;
        this.playbackInfo = playbackInfo;
        this.callback = callback;
        String url;
        try {
            mediaId = AppLog.decodeMediaId(playbackInfo);
            url = MetaFetcher.specUrl(AppLog.encodePlayInfo(playbackInfo), playerId);
        } catch (IOException | JSONException | IllegalArgumentException | NullPointerException e) {
            fail(4101, "unreadable playbackInfo: " + e, -1);
            return;
        }
        new MetaFetcher(context).fetch(url, PlayRequest.create(otp, playbackInfo), this);
    }

    @Override
    public void onFetchFailed(Object tag, int status, String finalUrl, Throwable cause) {
        // MetaFetcher.errorCode maps the HTTP status and cause to an SDK code; the final URL goes
        // into the message.
        fail(MetaFetcher.errorCode(status, cause), "metadata fetch failed: " + finalUrl, status);
    }

    /** On the main thread (MetaFetcher), where the track extractor's helper also calls back. */
    @Override
    public void onFetched(Object tag, int statusCode, String body, long millis) {
        String dashUrl;
        try {
            LicenseMetadata metadata = new LicenseMetadata(body);
            // A spec without a "formats" list throws JSONException and ends up as 3102, like any
            // other unreadable spec.
            if (!Arrays.asList(metadata.getFormats()).contains("dash")) {
                fail(1220, "no dash format", statusCode);
                return;
            }
            dashUrl = metadata.getUrl("dash");
        } catch (JSONException e) {
            fail(3102, "unreadable spec: " + e.getMessage(), statusCode);
            return;
        }
        // Kept for onTracksExtracted, which parses the spec again to build the options.
        spec = body;
        new TrackExtractor().extractTracks(context, dashUrl, this);
    }

    @Override
    public void onTracksExtracted(String url, TrackSet trackSet) {
        try {
            // A non-numeric "duration" makes getDurationMs throw NumberFormatException, which the
            // catch below also turns into 3102.
            LicenseMetadata metadata = new LicenseMetadata(spec);
            JSONObject json = new JSONObject(spec);
            List<SubtitleTrack> captions = new ArrayList<>();
            metadata.addSubtitles(captions);
            // Type 3 marks a download request; the duration comes from the spec in ms.
            ContentInfo mediaInfo = new ContentInfo(3, mediaId, metadata.getTitle(),
                    json.optString("description", null), metadata.getDurationMs());
            // The otp and playbackInfo are carried in the options as a JSON string, so later
            // requests can authenticate with them.
            String tokenParams = new JSONObject().put("otp", token).put("playbackInfo", playbackInfo).toString();
            DownloadOptions options = new DownloadOptions(mediaId, mediaInfo, trackSet.tracks, tokenParams, spec,
                    url, metadata.getLicenseUrl(), json.optString("poster", null), json.optString("scrub", null),
                    captions);
            mainHandler.post(() -> callback.onOptionsReceived(options));
        } catch (JSONException | NumberFormatException e) {
            // 200 is given as the status because the metadata fetch itself succeeded; only its
            // content could not be read.
            fail(3102, "unreadable spec: " + e.getMessage(), 200);
        }
    }

    @Override
    public void onError(IOException e) {
        // No HTTP status is known for a track listing failure, so -1 is passed both to the code
        // mapping and to the error.
        fail(MetaFetcher.errorCode(-1, e), "track listing failed: " + e.getMessage(), -1);
    }

    /**
     * Logs the failure and posts it to the callback; every error path ends here, so failures are
     * reported in only one way.
     */
    private void fail(int code, String message, int status) {
        AppLog.warn(TAG, code + " " + message);
        final SpecError error = new SpecError(code, message, status);
        mainHandler.post(() -> callback.onOptionsNotReceived(error));
    }
}
