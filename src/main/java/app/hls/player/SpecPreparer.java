/*
 * Prepares everything a player needs to start a DRM stream and hands the result to a SpecListener.
 * prepare reads the play info, may look up a saved download, creates an analytics DrmSession, and
 * reports CDM info on a short-lived thread. It then gets the spec in one of two ways: from local
 * storage on a worker thread, or over the network through MetaFetcher followed by an SnRequest.
 * Both ways end in startSession, which picks the stream type, playback options and key request and
 * calls onSuccess; every failure goes through dispatchResult to onError. Calls must follow the
 * order prepare then release, because release only sets a flag that later callbacks check.
 */
package app.hls.player;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;

import app.hls.ErrorCodes;
import meta.MetaFetcher;
import app.hls.LicenseMetadata;
import metadata.SpecTrack;
import metadata.MetadataConfig;

import app.download.KeyStore;

import prefs.AudioDevice;
import app.drm.DrmSession;
import drm.DrmSessionFactory;
import model.SpecError;
import app.media.TrackInfo;
import app.offline.download.DownloadTracker;
import app.offline.download.OfflineStoreProvider;
import media.MediaExtras;
import app.playback.PlayRequest;
import app.secure.SnRequest;
import app.secure.SnResponse;
import app.util.AppLog;
import util.CdmInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads DRM spec source and metadata. They are loaded over the network based
 * on playback url, or read from storage if playing offline.
 */
public final class SpecPreparer implements MetaFetcher.Listener,
        SnRequest.Callback {
    private static final String TAG = "LoadSpecPreparer";
    private final Context context;
    private final PlayRequest request;
    private final MediaExtras mediaExtras;
    private final KeyStore keyStore;
    private final SpecListener listener;
    private final MetaFetcher metaFetcher;
    /**
     * Set by loadSavedEntry or isOfflineReady; when non-null, the offline spec, annotation code
     * and key request are read from its request data instead of the KeyStore.
     */
    private Download offlineEntry = null;
    /**
     * Taken from the download's "saved_offline" flag. It makes the request count as offline, makes
     * buildOfflineKeyRequest return empty JSON, and stops scheduledDownload.
     */
    private boolean savedOffline = false;
    private String url;
    private boolean released = false;
    /**
     * Passed back unchanged with every listener callback so the caller can match results to its
     * prepare call.
     */
    private Object token;
    /**
     * True when the offline lookup finds no download but the request still has an access token and
     * playback info; the network path is then used instead of storage.
     */
    private boolean offlineFallback = false;
    /**
     * Stays null when skipSession is set or creation throws; registerMeta skips its work in that
     * case.
     */
    private DrmSession session;
    private String playInfo;
    @SuppressWarnings("FieldCanBeLocal")
    private SnRequest snFetcher;
    /**
     * Holds the metadata response text from onFetched until the SN reply arrives, when it is
     * passed to startSession as the spec.
     */
    private String snUrl;

    public SpecPreparer(Context context,
                 PlayRequest request,
                 MediaExtras mediaExtras,
                 KeyStore keyStore, SpecListener listener) {
        this.context = context;
        this.request = request;
        this.mediaExtras = mediaExtras;
        this.keyStore = keyStore;
        this.listener = listener;
        metaFetcher = new MetaFetcher(context);
    }

    /**
     * Callbacks that arrive after this see released and return without notifying the listener; a
     * storage read already running still posts its result, but onSpecReady and onLoadFailed check
     * the flag.
     */
    public void release() {
        released = true;
        metaFetcher.cancel();
    }

    @Override
    public void onFetchFailed(Object tag, int status,
                  String finalUrl, Throwable cause) {
        AppLog.warn(TAG, "not received " + (cause != null ? cause.toString() : ""));
        if (!released) reportFetchError(status, finalUrl, cause);
    }

    /**
     * Second network step: the spec is the text saved by onFetched, and the SN response is carried
     * into the SourceConfig.
     */
    @Override
    public void onResponse(SnResponse snResponse) {
        AppLog.debug(TAG, "SNResponse: " + snResponse.getBody().length());
        if (!released) startSession(snUrl, null, snResponse);
    }

    @Override
    public void onError(@NonNull PlayerError error) {
        AppLog.warn(TAG, "SN failure " + error.details.toString());
        if (!released) {
            dispatchResult(error, snUrl);
        }
    }

    @Override
    public void onFetched(Object tag, int statusCode, String responseText,
                  long millis) {
        AppLog.debug(TAG, "received");
        snUrl = responseText;
        // The fetch time is recorded before the released check, so it is logged even after
        // release.
        AnalyticsEvents.onMetaFetchTime(session, millis);
        if (!released) handleMetaResponse(responseText);
    }

    public void prepare(Context ctx, Object token) {
        // A released preparer cannot be reused.
        if (released) throw new IllegalStateException();
        this.token = token;
        try {
            // Offline requests use mediaId as play info, others the encoded playbackInfo; an
            // encoding or parse failure ends with error 4101 and nothing is fetched.
            playInfo = readPlayInfo(request);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
            dispatchResult(
                    new PlayerError(4101,
                            ErrorCodes.getMessage(4101),
                            new ErrorInfo("InvalidPI", -1, null, e.getMessage())
                    ), null
            );
            return;
        }

        // On a fresh instance savedOffline is still false here, so only request.offline leads to
        // the download lookup.
        if (request.offline || savedOffline) {
            if (!loadSavedEntry(playInfo, ctx)) {
                if (request.accessToken != null && request.playbackInfo != null) {
                    offlineFallback = true;
                }
            }
        }
        // A failed session creation is only logged; preparation carries on with a null session.
        if (!request.skipSession) {
            try {
                session = DrmSessionFactory.create(
                        ctx,
                        playInfo,
                        request.playbackInfo,
                        request.accessToken,
                        request.clientData,
                        !request.offline,
                        DrmSessionFactory.getClientId(ctx),
                        request.playerId
                );
            } catch (DrmSession.SessionException e) {
                AppLog.warn(TAG, Log.getStackTraceString(e));
            }
        }
        // quitSafely still lets the already-posted initCdm run before the thread ends, so no
        // reference to the thread needs to be kept.
        final HandlerThread handlerThread = new HandlerThread(
                TAG + "-cdm");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(this::initCdm);
        handlerThread.quitSafely();
        // The fetch starts at once on the calling thread, without waiting for initCdm.
        if (!released) fetchMeta(playInfo, request.playerId);
    }

    private void initCdm() {
        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            final CdmInfo cdmInfo = CdmInfo.getInstance();
            AnalyticsEvents.onCdmInfo(session, cdmInfo.describe());
        } catch (Exception e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Offline without fallback reads the spec from storage. Otherwise the url is the metadata API's
     * for playinfo, plus "/player/<id>" when a player id is given (MetaFetcher.specUrl).
     */
    private void fetchMeta(String playinfo, String player) {
        // The storage read is keyed by mediaId and runs off the calling thread; with
        // offlineFallback the network URL is used instead.
        if ((request.offline || savedOffline)
                && !offlineFallback) {
            runOnWorkerThread(request.mediaId);
            return;
        }
        // Kept in the field so reportFetchError can report the requested URL next to the final
        // one.
        url = MetaFetcher.specUrl(playinfo, player);
        metaFetcher.fetch(url, request,
                this);
    }

    private void handleMetaResponse(String response) {
        // A spec that does not parse, or has no SN number, leaves this null.
        String snNumber = null;
        try {
            final LicenseMetadata ver = new
                    LicenseMetadata(response);
            snNumber = ver.getSnNumber();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The SN request is skipped only when the mode allows it and no number was found;
        // otherwise it is sent even with a null number, and the reply comes back through
        // onResponse or onError.
        if (AppLog.canSkipSn(request.snMode)
                && snNumber == null) {
            startSession(response, null, null);
        } else {
            snFetcher = new SnRequest(context, request.snMode,
                            request.accessToken, snNumber);
            snFetcher.send(this);
        }
    }

    /**
     * Shared end of both paths. The offline path passes dlspec (annotation code) with no SN
     * response, and the network path passes an SN response with no dlspec.
     */
    private void startSession(String spec, String dlspec, SnResponse snResponse) {
        try {
            registerMeta(session, spec, request);
        } catch (Exception e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
        StreamType specType = null;
        String keyReq = null;
        // Offline playback without fallback is always DASH, so the spec's format list is not read.
        if (request.offline
                && !offlineFallback) specType = StreamType.DASH;
        else {
            try {
                specType = pickSpecType(spec, request.preferredFormats);
            } catch (JSONException e) {
                AppLog.warn(TAG, Log.getStackTraceString(e));
                // A spec that cannot be parsed ends with error 3102, and no source config is
                // built.
                reportParseError(e, spec);
                return;
            }
        }

        if (specType == null) {
            // No acceptable format ends with error 1220.
            reportUnsupported(spec);
            return;
        }
        try {
            AnalyticsEvents.onProtocol(session, specType.getProtocol());
        } catch (Exception e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }

        int startTime = 0;
        String captionLanguage = null;
        TrackInfo[] trackInfos = null;
        float playbackSpeed = 1.0f;
        boolean playWhenReady = request.autoPlay;
        // Extras override the request's autoplay flag and any metadata speed. startPosition is
        // truncated by the int cast.
        if (mediaExtras != null) {
            startTime = (int) mediaExtras.startPosition;
            captionLanguage = mediaExtras.captionLanguage;
            trackInfos = mediaExtras.tracks;
            playbackSpeed = mediaExtras.playbackSpeed;
            playWhenReady = mediaExtras.playWhenReady;
        } else {
            // Without extras, the speed comes from the metadata config chosen by configKey.
            // requireNonNull turns a missing track into a NullPointerException, which the
            // JSONException catch below does not handle.
            try {
                final LicenseMetadata ver = new
                        LicenseMetadata(spec);
                SpecTrack metaResult = ver.getMediaQueueData(request.configKey).getSpecTrack();
                Objects.requireNonNull(metaResult);
                final MetadataConfig controls = metaResult.getConfig();
                if (controls != null && Boolean.TRUE.equals(
                        controls.getShowSpeed())) {
                    final List<Double> rates = controls.getSpeedOptions();
                    final double defaultSpeed = AudioDevice.getInstance().getPreferredSpeed(context);
                    // Example: preferred speed 1.1 with options [0.5, 1.0, 1.5] gives gaps 0.6,
                    // 0.1 and 0.4, so 1.0 is chosen. The strict comparison keeps the earlier
                    // option on a tie.
                    double delta = 1023.0d;
                    // pick the offered rate closest to the preferred speed
                    for (final double rate : rates) {
                        if (Math.abs(rate - defaultSpeed) < delta) {
                            playbackSpeed = (float) rate;
                            delta = Math.abs(rate - defaultSpeed);
                        }
                    }
                }
            } catch (JSONException e) {
                AppLog.warn(TAG, Log.getStackTraceString(e));
            }
        }
        // A key request is built only for offline DASH without fallback. Without a download entry
        // it comes from the KeyStore, otherwise from the download; a missing key set ends with
        // error 6102.
        if (StreamType.DASH == specType && request.offline
                && !offlineFallback) {
            try {
                if (offlineEntry == null) {
                    keyReq = buildKeyRequest(keyStore, request.mediaId);
                } else {
                    keyReq = buildOfflineKeyRequest();
                }
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                AppLog.warn(TAG, Log.getStackTraceString(e));
                reportKeyError(e, spec);
                return;
            }
        }
        // Because of short-circuiting, isOfflineReady runs only when the first three conditions
        // hold. It also replaces offlineEntry with whatever the store returns for playInfo.
        boolean scheduledDownload = !savedOffline &&
                request.accessToken != null
                && request.playbackInfo != null &&
                !isOfflineReady();
        PlayerApi.SourceConfig sourceConfig = new PlayerApi.SourceConfig(request,
                spec, snResponse, startTime,
                captionLanguage, trackInfos, null,
                dlspec, keyReq, offlineEntry,
                savedOffline, scheduledDownload, playbackSpeed,
                playWhenReady);
        // The session may be null here.
        listener.onSuccess(token, sourceConfig, specType, session);
    }

    /**
     * Parses the download's request data as UTF-8 JSON; unreadable JSON or a missing flag gives
     * false.
     */
    public boolean isSavedOffline(Download offlineEntry) {
        JSONObject download = null;
        boolean saved = false;
        try {
            download = new JSONObject(
                    new String(offlineEntry.request.data,
                            Charsets.UTF_8));
        } catch (JSONException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
        if (download != null) {
            saved = download.optBoolean("saved_offline",
                    false);
        }
        return saved;
    }

    /**
     * Reads the playInfo field, so it gives false before prepare has stored one; a store
     * IOException also gives false.
     */
    private boolean isOfflineReady() {
        if (playInfo == null) {
            return false;
        }
        DownloadTracker offlineStore =
                OfflineStoreProvider.getTracker(context);
        try {
            offlineEntry = offlineStore.getDownload(playInfo);
            return offlineEntry != null;
        } catch (IOException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns true whenever a download exists, whether or not it is marked saved; savedOffline
     * records that distinction separately.
     */
    private boolean loadSavedEntry(String playInfo,
                                   Context context) {
        if (playInfo == null) {
            return false;
        }
        DownloadTracker offlineStore =
                OfflineStoreProvider.getTracker(context);
        try {
            offlineEntry = offlineStore.getDownload(playInfo);
            if (offlineEntry == null) {
                return false;
            }
            savedOffline = isSavedOffline(offlineEntry);
            return true;
        } catch (IOException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    private void reportUnsupported(String spec) {
        AppLog.warn(TAG, "not supported");
        final ErrorInfo info = new ErrorInfo("UnsupportedTech", -1, null, null);
        dispatchResult(new PlayerError(1220,
                ErrorCodes.getMessage(1220), info), spec);
    }

    /**
     * Builds the key-request JSON from the manufacturer and key set id stored for this play info.
     * If either is missing it throws IllegalStateException, which startSession turns into error
     * 6102.
     */
    private static String buildKeyRequest(KeyStore ks, String playinfo) throws JSONException {
        final String keyset = ks.getKeySetId(playinfo);
        final String keysetType = ks.getKeyManufacturer(playinfo);
        if (keyset == null || keysetType == null) throw new IllegalStateException("Invalid entry");
        final JSONObject md = new JSONObject();
        md.put("ext_manf", keysetType);
        md.put("ext_kt", "ksid");
        md.put("ext_k", keyset);
        return md.toString();
    }

    private static String readPlayInfo(@NonNull PlayRequest request) throws UnsupportedEncodingException, JSONException {
        // Kept in step with registerMeta, which derives the same value for analytics.
        return request.offline ? request.mediaId : AppLog
                .encodePlayInfo(request.playbackInfo);
    }

    private void reportFetchError(int status, String finalUrl,
                                  Throwable cause) {
        // MetaFetcher maps the HTTP status and cause to an error code; the info names the cause's
        // class, or "MetaFetchFailure" when there is none.
        final int errorCode = MetaFetcher.errorCode(status, cause);
        final ErrorInfo info = new ErrorInfo(cause != null ? cause.getClass().getSimpleName() : "MetaFetchFailure", status, url, finalUrl);
        dispatchResult(new PlayerError(errorCode, ErrorCodes.getMessage(errorCode), info), null);
    }

    private void reportOfflineMetaError(Exception e) {
        final int errCode;
        // A null exception means storage gave no spec and no error (4102); a JSONException means
        // stored data could not be parsed (3101); any other exception gives 5125.
        if (e == null) {
            errCode = 4102;
        } else if (e instanceof JSONException) {
            errCode = 3101;
        } else {
            errCode = 5125;
        }
        final ErrorInfo info = new ErrorInfo(e != null ? e.getClass().getSimpleName() : "NoOfflineMeta", -1, null, e != null ? e.getMessage() : null);
        dispatchResult(new PlayerError(errCode, ErrorCodes.getMessage(errCode), info), null);
    }

    private void reportParseError(Exception e, String spec) {
        // The exception message is preferred, and the table text for 3102 is used only when that
        // message is missing or empty.
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = ErrorCodes.getMessage(3102);
        }
        final ErrorInfo info = new ErrorInfo(e.getClass().getSimpleName(), -1, null, message);
        dispatchResult(new PlayerError(3102, message, info), spec);
    }

    private void reportKeyError(Exception e, String spec) {
        final ErrorInfo info = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
        dispatchResult(new PlayerError(6102, ErrorCodes.getMessage(6102), info), spec);
    }

    /**
     * Failures while logging to analytics are swallowed so the listener is still told. Only the
     * code, message and status code reach it as a SpecError.
     */
    private void dispatchResult(@NonNull PlayerError event, String spec) {
        try {
            AnalyticsEvents.logPlaybackError(session,
                    TAG, AppLog.deviceInfo(context), event);
        } catch (Exception e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
        SpecError error = new SpecError(event.code,
                event.message, event.details.statusCode);
        listener.onError(token, error);
    }

    private static StreamType pickSpecType(String spec, String[] source) throws JSONException {
        final LicenseMetadata ver = new
                LicenseMetadata(spec);
        // orderFormats combines the spec's formats with the preferred ones, and the first
        // acceptable entry wins. Example: order ["dash","hlse"] with a DRM config on a device
        // without DRM support gives HLSE.
        String[] array = AppLog.orderFormats(ver.getFormats(),
                source);
        AppLog.debug(TAG, Arrays.toString(array));
        for (final String spec2 : array) {
            if ("dash".equals(spec2)) {
                boolean hasDrm = true;
                try {
                    // A DRM config that is absent or unreadable counts as clear content, so DASH
                    // is accepted without DRM support.
                    if (ver.getDrmConfig() == null) {
                        hasDrm = false;
                    }
                } catch (JSONException e) {
                    hasDrm = false;
                }
                if (!hasDrm || AppLog.isDrmSupported()) {
                    return StreamType.DASH;
                }
            } else if ("hlse".equals(spec2)) {
                // HLSE is accepted without any check, and other format names are skipped.
                return StreamType.HLSE;
            }
        }
        return null;
    }

    private static void registerMeta(DrmSession session, String spec,
                                     PlayRequest request) throws UnsupportedEncodingException, JSONException {
        // Without a session nothing is parsed or recorded.
        if (session != null) {
            AnalyticsEvents.onSpec(session, spec);
            String playinfo = request.offline ? request.mediaId : AppLog.encodePlayInfo(request.playbackInfo);
            final LicenseMetadata ver = new
                    LicenseMetadata(spec);
            String[] tracks = new String[0];
            try {
                tracks = ver.getFormats();
            } catch (JSONException e) {
                // formats are optional here
            }
            // Converted to whole seconds, e.g. 90500 ms gives 90; zero or negative durations give
            // 0.
            long durationMs = ver.getDurationMs();
            AnalyticsEvents.onMediaInfo(session, playinfo, ver.getTitle(), durationMs > 0L ? (int) (durationMs / 1000L) : 0, tracks);
        }
    }

    /**
     * Same thread pattern as the CDM step: quitSafely lets the posted read finish, then the thread
     * ends.
     */
    private void runOnWorkerThread(@NonNull String metadata) {
        final HandlerThread handlerThread = new HandlerThread(
                TAG);
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(
                () -> prepareSpec(metadata));
        handlerThread.quitSafely();
    }

    private void prepareSpec(String playInfo) {
        // Results are posted to the main looper, so onSpecReady and onLoadFailed, and therefore
        // startSession on the offline path, run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        String spec = null;
        String annotations = null;
        Exception error = null;
        try {
            // Without a download entry the KeyStore is read by play info; otherwise both values
            // come from the download's request data.
            if (offlineEntry == null) {
                spec = keyStore.getSpec(playInfo);
                annotations = keyStore.getAnnotationCode(playInfo);
            } else {
                spec = readDlSpec();
                annotations = readAnnotationCode();
            }
            AppLog.debug(TAG, "got : " + spec);
        } catch (Exception e) {
            error = e;
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
        if (spec != null) {
            final String spec2 = spec;
            final String dlspec2 = annotations;
            handler.post(
                    () -> onSpecReady(spec2, dlspec2));
        } else {
            // A null spec with no exception passes null on, which becomes error 4102.
            final Exception exception1 = error;
            handler.post(
                    () -> onLoadFailed(exception1));
        }
    }

    private void onLoadFailed(Exception exception1) {
        if (!released) {
            reportOfflineMetaError(exception1);
        }
    }

    private void onSpecReady(String spec, String dlspec) {
        if (!released) {
            startSession(spec, dlspec, null);
        }
    }

    /**
     * getString throws JSONException when "annotationCode" is missing, which prepareSpec catches
     * as a load failure.
     */
    private String readAnnotationCode() throws JSONException {
        JSONObject entry = null;
        if (offlineEntry != null) {
            entry = new JSONObject(
                    new String(offlineEntry.request.data,
                            Charsets.UTF_8));
        }
        return entry != null
                ? entry.getString("annotationCode")
                : null;
    }

    private String readDlSpec() throws JSONException {
        JSONObject entry = null;
        if (offlineEntry != null) {
            entry = new JSONObject(
                    new String(offlineEntry.request.data,
                            Charsets.UTF_8));
        }
        // "dlspec" holds a nested JSON string, and the spec itself is its "dss.meta" value.
        String spec = entry != null ? entry.getString("dlspec") : null;
        if (spec != null) {
            return new JSONObject(spec).getString("dss.meta");
        }
        return null;
    }

    private String buildOfflineKeyRequest() throws JSONException {
        // Downloads marked saved offline get an empty JSON object as their key request.
        if (savedOffline) {
            return new JSONObject().toString();
        }
        // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks and ends with a
        // newline.
        // A download without a key set id (clear content) has no keys: "ext_k" is empty.
        final String keyset = Base64.encodeToString(
                offlineEntry.request.keySetId != null ? offlineEntry.request.keySetId : new byte[0], 0);
        if (keyset == null) throw new
                IllegalStateException(
                "Invalid entry");
        final JSONObject md = new JSONObject();
        // Unlike buildKeyRequest, no manufacturer is known here, so "ext_manf" is sent empty.
        md.put("ext_manf", "");
        md.put("ext_kt", "ksid");
        md.put("ext_k", keyset);
        return md.toString();
    }

    /**
     * Both callbacks receive the token given to prepare; on the offline path they are invoked on
     * the main thread.
     */
    interface SpecListener {
        void onSuccess(Object token, PlayerApi.SourceConfig result,
                       StreamType specType, DrmSession session);

        void onError(Object token, SpecError error);
    }
}
