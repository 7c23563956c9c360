/*
 * Wraps a concrete player behind the VdoPlayer interface and rebuilds it as content is loaded,
 * packed away or released. A small state machine (CREATED, UNPACKED, PACKED, RELEASED) checks each
 * requested transition, and entering a state runs its side effects. Each load creates a Session
 * whose SpecPreparer reports back through onSuccess or onError; on success a DASH or HLS player is
 * built on the current surface. Queries and commands go to that player when one exists and fall
 * back to defaults otherwise. Listeners, play-when-ready and the chosen caption language are kept
 * here, so they outlive individual players.
 */
package app.hls.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.concurrent.CopyOnWriteArraySet;

import app.download.KeyStore;
import app.drm.DrmSession;
import app.hls.ErrorCodes;
import androidx.media3.exoplayer.text.TextOutput;
import app.captions.CaptionLoadListener;
import media.MediaExtras;
import app.playback.PlayRequest;
import app.media.ContentInfo;
import app.model.ContentCatalog;
import model.SpecError;
import app.media.TrackInfo;
import resume.ResumeSeekListener;
import threading.ThreadGuard;
import app.util.AppLog;

public class PlayerDelegate implements VdoPlayer, SpecPreparer.SpecListener {

    private final Context context;
    private final PlayerApi.VideoSizeListener videoSizeListener;
    private final PlayerApi.CueListener cueListener;
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    /**
     * Carries the posted ready and load-error notifications. Entering PACKED clears its queue, so
     * notifications still pending for the dropped session never run.
     */
    private final Handler mainHandler;
    /**
     * Kept apart from mainHandler so the five-second overlay timer survives the queue clear on
     * PACKED. Only load(request) or entering RELEASED cancels it.
     */
    private final Handler overlayHandler;
    private TextView overlayView;
    private final ThreadGuard threadGuard;
    private final TextOutput listener;
    /**
     * Surface owner, set on entering UNPACKED and cleared on PACKED. createPlayer reads its
     * surfaceView, so a player can only be built while unpacked.
     */
    private SurfaceContainer source;
    private boolean playWhenReady;
    /**
     * Caption language last chosen in setSelectedTracks() and written out by saveState(). It stays
     * null until a caption entry is selected.
     */
    private String subtitleLanguage;
    /**
     * The current load. loadSession() replaces it, and stop(), PACKED and RELEASED set it to null.
     * Preparer callbacks are accepted only for this exact instance.
     */
    private Session session;
    private ResumeSeekListener resumeSeekListener;
    private State state;
    /**
     * Loader passed in at construction. It is held until the first attachSession() or entering
     * RELEASED releases it.
     */
    private DrmSession pendingLoader;

    private enum State {
        CREATED,
        UNPACKED,
        PACKED,
        RELEASED
    }

    /**
     * Bundle for one load. The request and optional resume extras are fixed at creation; onSuccess
     * fills in loader, sourceConfig and streamType before createPlayer sets player.
     */
    private static class Session {
        final PlayRequest request;
        final MediaExtras resumeState;
        final SpecPreparer initializer;
        DrmSession loader;
        PlayerApi player;
        PlayerApi.SourceConfig sourceConfig;
        StreamType streamType;

        Session(PlayRequest request, MediaExtras resumeState, Context context, SpecPreparer.SpecListener handler) {
            this.request = request;
            this.resumeState = resumeState;
            // The delegate is passed as the SpecListener, so preparation results come back to its
            // onSuccess and onError.
            initializer = new SpecPreparer(context, request, resumeState, KeyStore.getInstance(context), handler);
        }

        /**
         * Stops preparation first, then stops, releases and destroys the player if one was built.
         */
        void release() {
            initializer.release();
            if (player != null) {
                player.stop();
                player.release();
                player.destroy();
            }
        }
    }

    public PlayerDelegate(final Context context, final SurfaceContainer surfaceContainer,
                          TextOutput listener,
                          PlayerApi.VideoSizeListener videoSizeListener,
                          PlayerApi.CueListener cueListener,
                          DrmSession pendingLoader
    ) {
        this.state = State.CREATED;
        this.subtitleLanguage = null;
        this.context = context;
        this.pendingLoader = pendingLoader;
        this.listener = listener;
        this.videoSizeListener = videoSizeListener;
        this.cueListener = cueListener;

        // Most public methods and both preparer callbacks check the calling thread through this
        // guard first.
        threadGuard = ThreadGuard.create(context);
        listeners = new CopyOnWriteArraySet<>();

        mainHandler = new Handler(Looper.getMainLooper());
        overlayHandler = new Handler(Looper.getMainLooper());

        // Runs the UNPACKED entry with no extras, so nothing loads until a load call supplies a
        // request.
        transitionTo(State.UNPACKED, Pair.create(surfaceContainer, null));

        this.resumeSeekListener = null;

        // shows an overlay text if nothing has been loaded after five seconds
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayerDelegate.this.overlayView = new TextView(surfaceContainer.getContext());
                PlayerDelegate.this.overlayView.setText(R.string.OVERLAY_TEXT);
                PlayerDelegate.this.overlayView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                // The overlay goes into the container given to the constructor, not into a surface
                // supplied later by load(container, extras).
                surfaceContainer.addView(PlayerDelegate.this.overlayView, params);
            }
        }, 5000);
    }

    /**
     * Runs the side effects of the state just entered. params is read only in the UNPACKED branch;
     * pack() and release() pass null, which the PACKED and RELEASED branches never touch.
     */
    private void handleStateEntry(final Pair<SurfaceContainer, MediaExtras> params) {
        switch (state) {
            case PACKED: {
                this.source = null;
                // Drops queued ready or error notifications that belong to the session released
                // below.
                this.mainHandler.removeCallbacksAndMessages(null);
                if (this.session != null) {
                    this.session.release();
                }
                this.session = null;
                break;
            }
            case UNPACKED: {
                this.source = params.first;
                final MediaExtras extras = params.second;
                if (extras != null) {
                    // Non-null extras rebuild a session for extras.request with extras as resume
                    // state, as when pack() is followed by load(container, extras).
                    loadSession(new Session(extras.request, extras, context, this));
                }
                break;
            }
            case RELEASED: {
                // Cancels the overlay if it has not been shown yet.
                this.overlayHandler.removeCallbacksAndMessages(null);
                if (this.session != null) {
                    this.session.release();
                }
                this.session = null;
                if (this.pendingLoader != null) this.pendingLoader.release();
                this.pendingLoader = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives a new player every registered listener, so listeners added before it existed still
     * receive its events.
     */
    private void copyListenersTo(VdoPlayer  player) {
        for (VdoPlayer.PlaybackEventListener listener: listeners) {
            player.addPlaybackEventListener(listener);
        }
    }

    private void createPlayer(final Session session) {
        // Any stream type other than DASH, including HLSE, builds an HlsPlayer on the current
        // surface with the session's loader.
        session.player = StreamType.DASH == session.streamType
                ? new VdoDashPlayer(context, this.source.surfaceView, session.loader)
                : new HlsPlayer(context, this.source.surfaceView, session.loader);
        session.player.setVideoSizeListener(this.videoSizeListener);
        session.player.setEventListener(this.listener);
        session.player.setCueListener(this.cueListener);
        copyListenersTo(session.player);
        // Listeners are set before prepare(), so the player holds them from the start of
        // preparation.
        session.player.prepare(session.sourceConfig);
        // Uses the listener held when preparation succeeds. A later setResumeSeekListener() call does
        // not reach this player.
        session.player.setResumeSeekListener(this.resumeSeekListener);
    }

    private void notifyLoadError(final Session s, final SpecError error) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onLoadError(s.request, error);
        }
    }

    /**
     * Validates and then applies a transition. The RELEASED case falls through into the
     * UNPACKED/PACKED check, so from RELEASED only RELEASED is allowed. From UNPACKED or PACKED
     * every state but CREATED is allowed, and from CREATED every state is. For example, PACKED ->
     * UNPACKED passes, while RELEASED -> UNPACKED throws IllegalStateException.
     */
    private void transitionTo(final State next, final Pair<SurfaceContainer, MediaExtras> params) {
        final String trans = this.state + " -> " + next;
        switch (this.state) {
            case RELEASED:
                if (next != State.RELEASED) throw new IllegalStateException("Transition not allowed: " + trans);
            case UNPACKED:
            case PACKED:
                if (next == State.CREATED) throw new IllegalStateException("Transition not allowed: " + trans);
            default:
                break;

        }
        // The state is set before the entry actions run, because handleStateEntry branches on
        // this.state.
        this.state = next;
        AppLog.info("PDelegate", "Transition " + trans);
        handleStateEntry(params);
    }

    @Override
    public boolean isAvailable() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.isAvailable();
        }
        return false;
    }

    @Override
    public TrackInfo[] getTracks() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getTracks();
        }
        // Returns a fresh empty array when there is no player, so callers can iterate without a
        // null check.
        return new TrackInfo[0];
    }

    @Override
    public long getCurrentTime() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getCurrentTime();
        }
        return 0L;
    }

    @Override
    public long getDuration() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getDuration();
        }
        return 0L;
    }

    @Override
    public boolean getPlayWhenReady() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getPlayWhenReady();
        }
        // Reports the value cached by setPlayWhenReady() while no player exists.
        return this.playWhenReady;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        threadGuard.check();
        // Cached before forwarding so getPlayWhenReady() can report it even without a player.
        this.playWhenReady = playWhenReady;
        if (this.session != null && this.session.player != null) {
            this.session.player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public void retry() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            this.session.player.retry();
        }
    }

    @Override
    public int getPlaybackState() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getPlaybackState();
        }
        return 1;
    }

    @Override
    public float getPlaybackSpeed() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getPlaybackSpeed();
        }
        return 1.0f;
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            // Without a player the speed is dropped rather than cached. getPlaybackSpeed() then
            // reports 1.0.
            this.session.player.setPlaybackSpeed(playbackSpeed);
        }
    }

    @Override
    public void seekTo(final long position) {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            // A seek issued before a player exists is ignored.
            this.session.player.seekTo(position);
        }
    }

    @Override
    public void load(final PlayRequest request) {
        threadGuard.check();
        // Every load cancels the pending overlay and hides it if it is already shown.
        this.overlayHandler.removeCallbacksAndMessages(null);
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }

        // Only UNPACKED loads, and the new session starts without resume extras. PACKED throws,
        // and RELEASED only logs a warning.
        if (this.state == State.UNPACKED) {
            loadSession(new Session(request, null, this.context, this));
        } else if (this.state == State.PACKED) {
            throw new IllegalStateException("Cannot load, player not ready");
        } else if (this.state != State.RELEASED) {
            throw new IllegalStateException("Error loading");
        } else {
            AppLog.warn("PDelegate", "released, cannot load");
        }
    }

    @Override
    public ContentInfo getCurrentMedia() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getCurrentMedia();
        }
        return null;
    }

    @Override
    public void searchCaptions(final String query, final CaptionLoadListener listener) {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            this.session.player.searchCaptions(query, listener);
        }
    }

    @Override
    public Object getPlaybackStat(final String statName) {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getPlaybackStat(statName);
        }
        return null;
    }

    @Override
    public void setSelectedTracks(TrackInfo[] tracks) {
        threadGuard.check();
        // Only the first entry of type 3 is recorded. The NO_CAPTIONS instance, matched by identity, is
        // stored as "none" for saveState().
        for (final TrackInfo info : tracks) {
            if (info.type == 3) {
                this.subtitleLanguage = info == TrackInfo.NO_CAPTIONS ? "none" : info.language;
                break;
            }
        }

        if (this.session != null && this.session.player != null) {
            this.session.player.setSelectedTracks(tracks);
        }
    }

    /**
     * Returns null without a session. With a session but no player, position is 0, tracks are
     * null, and speed and play state come from the defaults of getPlaybackSpeed() and
     * getPlayWhenReady().
     */
    public MediaExtras saveState() {
        threadGuard.check();
        long position = 0;
        TrackInfo[] tracks = null;
        if (this.session != null
                && this.session.player != null) {
            position = this.session.player.getCurrentTime();
            // Tracks are saved only when isCaptionUnselected() is false.
            if (!session.player.isCaptionUnselected()) {
                tracks = session.player.getCurrentTracks();
            }
        }

        return this.session != null ?
                new MediaExtras(session.request, position, subtitleLanguage, tracks, getPlaybackSpeed(), getPlayWhenReady())
                : null;
    }

    public boolean isPacked() {
        return this.state == State.PACKED;
    }

    public boolean isReleased() {
        return this.state == State.RELEASED;
    }

    /**
     * Call saveState() before this, because entering PACKED discards the session that saveState()
     * reads. Afterwards it would return null.
     */
    public void pack() {
        threadGuard.check();
        transitionTo(State.PACKED, null);
    }

    /**
     * Re-enters UNPACKED with a new surface, which is also allowed when already UNPACKED. With
     * null extras the existing session is kept.
     */
    public void load(final SurfaceContainer surfaceContainer, final MediaExtras extras) {
        threadGuard.check();
        transitionTo(State.UNPACKED, Pair.create(surfaceContainer, extras));
    }

    @Override
    public void release() {
        // Allowed from any state. Calling it twice reruns the release actions on fields that are
        // already null.
        transitionTo(State.RELEASED, null);
    }

    @Override
    public void stop() {
        // Ends the current session but leaves the state unchanged, so a later load() in UNPACKED can
        // load again.
        if (this.session != null) {
            this.session.release();
        }
        this.session = null;
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener playerEventListener) {
        threadGuard.check();
        if (playerEventListener != null) {
            // The set ignores duplicates. The listener is also added to the live player if one
            // exists.
            this.listeners.add(playerEventListener);
            if (this.session != null && this.session.player != null) {
                this.session.player.addPlaybackEventListener(playerEventListener);
            }
        }
    }

    @Override
    public void removeListener(VdoPlayer.PlaybackEventListener playerEventListener) {
        threadGuard.check();
        if (playerEventListener != null) {
            this.listeners.remove(playerEventListener);
            if (this.session != null && this.session.player != null) {
                this.session.player.removeListener(playerEventListener);
            }
        }
    }

    @Override
    public boolean isCaptionUnselected() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.isCaptionUnselected();
        }
        return false;
    }

    @Override
    public TrackInfo[] getCurrentTracks() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getCurrentTracks();
        }
        return new TrackInfo[0];
    }

    @Override
    public void setResumeSeekListener(ResumeSeekListener resumeSeekListener) {
        threadGuard.check();
        this.resumeSeekListener = resumeSeekListener;
    }

    /**
     * Without a player, each call returns a new empty catalog.
     */
    @Override
    public ContentCatalog getContentCatalog() {
        threadGuard.check();
        if (this.session == null) {
            return new ContentCatalog();
        }
        if (this.session.player == null) {
            return new ContentCatalog();
        }
        return this.session.player.getContentCatalog();
    }

    @Override
    public VdoPlayer.VideoSize getVideoSize() {
        threadGuard.check();
        if (this.session != null && this.session.player != null) {
            return this.session.player.getVideoSize();
        }
        return null;
    }

    /**
     * Tells every listener through onLoading() that the session's request has started loading.
     */
    private void notifyReady(final Session session) {
        for (final VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onLoading(session.request);
        }
    }

    private void loadSession(final Session session) {
        try {
            // Fails with a RuntimeException when the dependency check does not pass. In that case
            // error 1203 is posted, and the current session is neither replaced nor released.
            AppLog.checkDependencies();
        } catch (RuntimeException e) {
            final String msg = e.getMessage();
            Log.e("VdoPlayer", msg != null ? msg : "ExoPlayer not found");
            // Uses the exception message when there is one, otherwise the text ErrorCodes holds
            // for 1203.
            final String text = msg == null ? ErrorCodes.getMessage(1203) : msg;
            final SpecError error = new SpecError(1203, text, -1);
            mainHandler.post(() -> notifyLoadError(session, error));
            return;
        }

        // The previous session is released before the new one takes its place, so only one
        // preparer or player is live at a time.
        if (this.state != State.RELEASED) {
            if (this.session != null) {
                this.session.release();
            }
            this.session = session;
            attachSession(session);
        } else {
            AppLog.warn("PDelegate", "released, cannot load");
        }
    }

    private void attachSession(final Session session) {
        // Only an unpacked delegate starts preparation.
        if (this.state != State.UNPACKED) {
            AppLog.warn("PDelegate", "abort handle");
            return;
        }
        // The loader handed to the constructor is released on the first attach, or on release
        // if no session was attached, and never used again.
        if (this.pendingLoader != null) this.pendingLoader.release();
        this.pendingLoader = null;
        // Ready is posted, so listeners receive onLoading() only after this call returns and preparation
        // has started.
        this.mainHandler.post(() -> notifyReady(session));
        // Starts preparation. Its result arrives later in onSuccess or onError.
        session.initializer.prepare(context, session);
    }

    @Override
    public void onError(Object ref, SpecError error) {
        this.threadGuard.check();
        AppLog.warn("PDelegate", "not prepared " + error.toString());
        // These checks drop errors from a preparer whose session has since been replaced, stopped,
        // packed or released.
        if (this.state != State.UNPACKED) return;
        if (this.session == null) return;
        if (this.session != ref) return;
        // The failed session is passed on, as stop() or release() may clear this.session before
        // the posted task runs.
        final Session failed = this.session;
        this.mainHandler.post(() -> notifyLoadError(failed, error));
    }

    @Override
    public void onSuccess(Object ref, PlayerApi.SourceConfig config, StreamType streamType, DrmSession analyticsSession) {
        this.threadGuard.check();
        AppLog.info("PDelegate", "prepared");
        if (this.state != State.UNPACKED) return;
        if (this.session == null) return;
        // Ignores stale results, such as those from a session replaced by a second load(), so they
        // cannot build a player for the wrong request.
        if (this.session != ref) return; // ignore
        this.session.sourceConfig = config;
        this.session.streamType = streamType;
        // The DrmSession delivered by preparation becomes the loader that createPlayer hands to
        // the player.
        this.session.loader = analyticsSession;
        createPlayer(this.session);
    }
}
