/*
 * Implements the player interface against a cast receiver. A session listener attaches the
 * RemoteMediaClient of each started or resumed session and detaches it on end. A status callback
 * turns receiver updates into listener events. load builds the spec URL from playbackInfo and
 * fetches the spec with MetaFetcher; loadOnReceiver then turns the spec into a MediaInfo and sends
 * it. Every failure on that path reaches listeners as onLoadError with a SpecError. request and
 * spec hold the last loaded or synced video and feed getCurrentMedia, caption search and the
 * content catalog.
 */
package casting;

import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.Player;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.captions.CaptionLoadListener;
import app.hls.ErrorCodes;
import app.hls.LicenseMetadata;
import app.media.ContentInfo;
import app.media.TrackInfo;
import app.model.ContentCatalog;
import app.model.SubtitleTrack;
import app.playback.PlayRequest;
import app.util.AppLog;
import meta.MetaFetcher;
import model.SpecError;
import resume.ResumeSeekListener;
import search.CaptionSearcher;
import volumecontrol.SessionListener;

/**
 * Plays a PlayRequest on the cast receiver of the current session. load fetches the video's
 * metadata spec and sends the receiver a MediaInfo whose customData holds "playbackInfo", "otp" and
 * "meta" (the spec text), which the cast panel and the expanded controls read back. Positions are
 * in ms and states the media3 values, as for the local player.
 */
public class CastPlayer implements VdoPlayer {
    private static final String TAG = "CastPlayer";

    private final CastContext castContext;
    private final MutableLiveData<String> deviceName = new MutableLiveData<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
     * over the list.
     */
    private final List<PlaybackEventListener> listeners = new CopyOnWriteArrayList<>();
    private CastSessionListener sessionListener;
    /**
     * Null whenever no session is attached; every remote call checks it first.
     */
    private RemoteMediaClient client;
    private MetaFetcher fetcher;
    private PlayRequest request;
    /**
     * Set only when a load is actually sent to a receiver or syncMedia succeeds.
     */
    private String spec;
    /**
     * Remembers the previous state, so onMediaEnded fires once per transition into ENDED rather
     * than on every later status update.
     */
    private int lastState = Player.STATE_IDLE;
    /** The receiver's position when its session was left: the position handed back. */
    private long lastPosition;

    private final SessionListener<CastSession> castSessionListener = new SessionListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // New and resumed sessions attach the same way and notify the cast listener.
            onConnected(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onConnected(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Detaching first records the receiver position, so getCurrentTime can still report it
            // after the disconnect.
            attach(null);
            if (sessionListener != null) {
                sessionListener.onCastDisconnected();
            }
        }
    };

    private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // Read once per update and given to every listener, so all of them see the same state.
            int state = getPlaybackState();
            for (PlaybackEventListener listener : listeners) {
                listener.onPlayerStateChanged(getPlayWhenReady(), state);
                if (state == Player.STATE_ENDED && lastState != Player.STATE_ENDED) {
                    listener.onMediaEnded(request);
                }
            }
            lastState = state;
        }
    };

    private final MetaFetcher.Listener specListener = new MetaFetcher.Listener() {
        @Override
        public void onFetchFailed(Object tag, int status, String finalUrl, Throwable cause) {
            // The tag is the PlayRequest that started the fetch, so the failure is reported
            // against that request even if a newer load has replaced this.request.
            fail((PlayRequest) tag, MetaFetcher.errorCode(status, cause), status);
        }

        @Override
        public void onFetched(Object tag, int statusCode, String body, long millis) {
            try {
                loadOnReceiver((PlayRequest) tag, body);
            } catch (JSONException e) {
                // A spec body that fails to parse becomes code 3100, carrying the fetch's HTTP
                // status.
                fail((PlayRequest) tag, 3100, statusCode);
            }
        }
    };

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
        // Registers for later session changes. A session already connected at construction sends
        // no start event, so it is attached directly below.
        castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
        if (isConnected()) {
            attach(castContext.getSessionManager().getCurrentCastSession());
        }
    }

    public void setSessionListener(CastSessionListener listener) {
        sessionListener = listener;
    }

    public boolean isConnected() {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    /** True while the receiver holds media, this video's or another's. */
    public boolean isRemoteSessionActive() {
        return client != null && client.getMediaInfo() != null;
    }

    /**
     * Makes the request this player's own and answers whether the receiver already holds it (its
     * customData has the same playbackInfo); the receiver's media is then taken over as it is.
     */
    public boolean syncMedia(PlayRequest request) {
        // Adopted even when the answer is false, so a later retry() loads this request.
        this.request = request;
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        JSONObject customData = info != null ? info.getCustomData() : null;
        // No client, no media, no customData, or a request without playbackInfo all answer false.
        if (customData == null || request.playbackInfo == null
                || !request.playbackInfo.equals(customData.optString("playbackInfo"))) {
            return false;
        }
        // Takes back the spec that loadOnReceiver stored in customData, so media info and captions
        // work without a new fetch. It becomes null when the key is absent.
        spec = customData.optString("meta", null);
        return true;
    }

    /** The friendly name of the connected device, null without one. */
    public MutableLiveData<String> getDeviceName() {
        return deviceName;
    }

    private void onConnected(CastSession session) {
        attach(session);
        if (sessionListener != null) {
            sessionListener.onCastConnected();
        }
    }

    private void attach(CastSession session) {
        if (client != null) {
            // Read before unregistering, so the final receiver position survives the detach.
            lastPosition = client.getApproximateStreamPosition();
            client.unregisterCallback(mediaCallback);
        }
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.registerCallback(mediaCallback);
        }
        // A missing session or device sets the name to null, which lets observers see the
        // disconnect.
        deviceName.setValue(session != null && session.getCastDevice() != null
                ? session.getCastDevice().getFriendlyName() : null);
    }

    private void loadOnReceiver(PlayRequest request, String body) throws JSONException {
        // Parsed before any check on client, so a bad body is reported as 3100 even when no
        // session is attached.
        LicenseMetadata metadata = new LicenseMetadata(body);
        JSONObject json = new JSONObject(body);
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, json.optString("title"));
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, json.optString("description"));
        // The poster is optional; without it, the receiver gets no image.
        if (json.has("poster")) {
            mediaMetadata.addImage(new WebImage(Uri.parse(json.getString("poster"))));
        }
        JSONObject customData = new JSONObject()
                .put("playbackInfo", request.playbackInfo)
                .put("otp", request.accessToken)
                .put("meta", body);
        // The content id is the media id PlayRequest.build decoded from playbackInfo. Only the
        // "dash" URL is sent, with the DASH MIME type.
        MediaInfo info = new MediaInfo.Builder(request.mediaId)
                .setContentUrl(metadata.getUrl("dash"))
                .setContentType("application/dash+xml")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(metadata.getDurationMs())
                .setMetadata(mediaMetadata)
                .setCustomData(customData)
                .build();
        // Without a session the load is dropped with only a warning: no listener event is sent,
        // and spec keeps its old value.
        if (client == null) {
            AppLog.warn(TAG, "no cast session to load " + request.mediaId);
            return;
        }
        // Set before the load result arrives, so spec names the requested video even if the
        // receiver then rejects it.
        spec = body;
        // A negative initialPosition, meaning no explicit start, becomes 0 here.
        client.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(request.autoPlay)
                .setCurrentTime(Math.max(0, request.initialPosition))
                .build()).setResultCallback(result -> {
                    // The request captured at load time is used, so a late result is reported
                    // against its own request rather than the current one.
                    if (result.getStatus().isSuccess()) {
                        for (PlaybackEventListener listener : listeners) {
                            listener.onLoaded(request);
                        }
                    } else {
                        // A rejected load becomes code 6101, carrying the cast status code.
                        fail(request, 6101, result.getStatus().getStatusCode());
                    }
                });
    }

    private void fail(PlayRequest request, int code, int status) {
        SpecError error = new SpecError(code, ErrorCodes.getMessage(code), status);
        for (PlaybackEventListener listener : listeners) {
            listener.onLoadError(request, error);
        }
    }

    @Override
    public void load(PlayRequest request) {
        // Set before validation, so retry() repeats this request even when it fails at once.
        this.request = request;
        for (PlaybackEventListener listener : listeners) {
            listener.onLoading(request);
        }
        String url;
        try {
            // Offline requests carry no playbackInfo and end as code 4101 without any fetch.
            if (request.playbackInfo == null) {
                throw new IllegalArgumentException("no playbackInfo: only online videos are cast");
            }
            url = MetaFetcher.specUrl(AppLog.encodePlayInfo(request.playbackInfo), request.playerId);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
            // Malformed Base64, non-JSON playbackInfo or a missing videoId also end here as 4101.
            fail(request, 4101, -1);
            return;
        }
        if (fetcher != null) {
            fetcher.cancel();
        }
        fetcher = new MetaFetcher(null);
        // The request is passed as the fetch tag, which specListener casts back.
        fetcher.fetch(url, request, specListener);
    }

    @Override
    public boolean isAvailable() {
        return client != null;
    }

    /** The receiver chooses its own tracks, so none are offered. */
    @Override
    public TrackInfo[] getTracks() {
        return new TrackInfo[0];
    }

    @Override
    public TrackInfo[] getCurrentTracks() {
        return new TrackInfo[0];
    }

    @Override
    public void setSelectedTracks(TrackInfo[] tracks) {
    }

    @Override
    public long getCurrentTime() {
        // After a disconnect, the position saved by attach is returned, so playback elsewhere can
        // continue where the receiver stopped.
        return client != null ? client.getApproximateStreamPosition() : lastPosition;
    }

    @Override
    public long getDuration() {
        return client != null ? client.getStreamDuration() : 0;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Buffering counts as wanting to play, matching what playWhenReady means for the local
        // player.
        return client != null && (client.isPlaying() || client.isBuffering());
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (client == null) {
            return;
        }
        if (playWhenReady) {
            client.play();
        } else {
            client.pause();
        }
    }

    @Override
    public void retry() {
        // Reloads the last video set by load or syncMedia; before either has run, nothing happens.
        if (request != null) {
            load(request);
        }
    }

    /** The receiver's player state as a media3 state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    @Override
    public int getPlaybackState() {
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        if (status == null) {
            return Player.STATE_IDLE;
        }
        switch (status.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                return Player.STATE_READY;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                return Player.STATE_BUFFERING;
            default:
                // Example: IDLE with idle reason FINISHED maps to 4 (ended); IDLE for any other
                // reason, or an unlisted state, maps to 1 (idle).
                return status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED ? Player.STATE_ENDED : Player.STATE_IDLE;
        }
    }

    @Override
    public float getPlaybackSpeed() {
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        // Reports normal speed, 1, until the receiver has sent a status.
        return status != null ? (float) status.getPlaybackRate() : 1f;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (client != null) {
            client.setPlaybackRate(speed);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (client != null) {
            client.seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
        }
    }

    @Override
    public ContentInfo getCurrentMedia() {
        // Media info exists only after a load was sent or a sync succeeded; a spec that fails to
        // parse gives null rather than an exception.
        if (spec == null || request == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(spec);
            return new ContentInfo(1, request.mediaId, json.optString("title"),
                    json.optString("description"), new LicenseMetadata(spec).getDurationMs());
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    /** Searches the first caption track of the video on the receiver, as the expanded controls do. */
    @Override
    public void searchCaptions(String query, CaptionLoadListener listener) {
        List<SubtitleTrack> captions = new ArrayList<>();
        try {
            if (spec != null) {
                // A parse failure is only logged, and the search goes on with the tracks collected
                // before it.
                new LicenseMetadata(spec).collectCaptions(captions);
            }
        } catch (JSONException e) {
            AppLog.warn(TAG, "caption search: " + e.getMessage());
        }
        // With no caption track, null is passed on as the track to search.
        new CaptionSearcher().search(captions.isEmpty() ? null : captions.get(0), query, listener);
    }

    @Override
    public Object getPlaybackStat(String statName) {
        return null;
    }

    @Override
    public boolean isCaptionUnselected() {
        // Always true: captions are never selected through this player.
        return true;
    }

    @Override
    public void setResumeSeekListener(ResumeSeekListener listener) {
    }

    @Override
    public ContentCatalog getContentCatalog() {
        try {
            if (spec != null) {
                // Built from the stored spec; with no spec, or when parsing fails, an empty
                // catalog is returned instead of null.
                return new LicenseMetadata(spec).getContentCatalog(request.mediaId, null);
            }
        } catch (JSONException e) {
            AppLog.warn(TAG, "content catalog: " + e.getMessage());
        }
        return new ContentCatalog();
    }

    @Override
    public VideoSize getVideoSize() {
        return null;
    }

    @Override
    public void release() {
        stopFetch();
        castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
        // Detaching here also saves the last position and clears the device name; after release,
        // session events no longer reach this player and no listeners remain.
        attach(null);
        listeners.clear();
    }

    @Override
    public void stop() {
        // Unlike release, this keeps the session attached and the listeners registered, so load
        // can be called again.
        stopFetch();
        if (client != null) {
            client.stop();
        }
    }

    private void stopFetch() {
        if (fetcher != null) {
            fetcher.cancel();
            // Nulling the field lets the next load create a new fetcher, with no old one left to
            // cancel.
            fetcher = null;
        }
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlaybackEventListener listener) {
        listeners.remove(listener);
    }
}
