/*
 * Runs one ExoPlayer session and passes its events to registered playback listeners, an optional
 * analytics logger and stored resume positions. prepare stores the SourceConfig, restarts the
 * stats report and the connectivity monitor, and a START_PLAYER message to handleMessage then
 * calls initializePlayer, which configures track selection, buffering and the media source before
 * building and preparing the player. Player and DRM callbacks post Message objects to one
 * main-looper Handler, so listener notifications and the choice between a start error and a
 * playback error both happen in handleMessage on the main thread. The position ticker, stats
 * reporter and position saver reschedule themselves on that same handler until stop or destroy
 * removes them. Subclasses supply the media source, the error mapping and two hooks.
 */
package app.hls.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.WindowManager;

import captions.CaptionFile;

import com.ralronia.aegis.player.VdoPlayer;

import app.hls.ErrorCodes;
import app.hls.LicenseMetadata;

import cues.Cue;

import androidx.collection.ArraySet;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.secure.SnManager;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import app.model.ContentCatalog;
import app.media.ContentInfo;
import model.SpecError;
import app.model.SubtitleTrack;
import app.media.TrackInfo;

import monitor.ConnectivityMonitor;

import net.HttpEngineProvider;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.AudioDevice;

import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;

import app.playback.PlayRequest;

import resume.ResumeSeekListener;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import app.download.KeyStore;

import app.captions.Caption;
import app.captions.CaptionLoadListener;
import subtitles.SubtitleParser;

import app.drm.DrmSession;

import app.util.AppLog;

/**
 * Abstract base for a player. Subclasses provide createMediaSource, mapPlaybackError,
 * onBeforePlayback and onPlaybackInfoSet. It implements Handler.Callback, so the Handler built in
 * the constructor delivers every message to handleMessage.
 */
public abstract class VdoBasePlayer implements PlayerApi, Handler.Callback, ConnectivityMonitor.Listener {
    private static final String TAG = "VdoExo";

    /**
     * Message codes for the handler. INVALIDATE_SESSIONS reports a start or load error at most
     * once per session, and REPORT_ERROR reports a fatal error once playback has begun. The values
     * only need to differ from one another.
     */
    private static final int INVALIDATE_SESSIONS = 1;
    private static final int START_PLAYER = 2;
    private static final int REPORT_ERROR = 103;
    private static final int REPORT_TRACK_LIST = 104;
    private static final int STATE_CHANGED = 105;
    private static final int REPORT_VIDEO_ENDED = 106;
    private static final int REPORT_PLAYBACK_SPEED = 107;
    private static final int EXO_ERROR = 108;
    private static final int REPORT_VIDEO_STARTED = 101;
    private static final int REPORT_BUFFERING = 102;


    /**
     * Receives annotation cues from deliverCues, which always runs on the handler thread.
     */
    CueListener cueListener;
    protected Context context;
    private SurfaceView surfaceView;
    /**
     * Bound to the main looper whatever thread builds the player. Messages, ticker, saver and
     * stats reporter therefore all run on one thread and never interleave.
     */
    final Handler handler;
    /**
     * A copy-on-write set lets listeners be added or removed while a notify loop iterates, without
     * a ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    /**
     * searchCaptions indexes this list by the selected caption's position among the available text
     * tracks, so its order has to match theirs. stop empties it.
     */
    final ArrayList<SubtitleTrack> subtitleSources;
    private final PlaybackStatsListener playbackStatsListener;
    /**
     * Can be null. Most uses check for null first, and the analytics calls are wrapped in
     * try/catch.
     */
    final DrmSession analyticsLogger;
    private KeyStore storage;

    SourceConfig playbackInfo;
    /**
     * Track choices from the config that wait for the first onTracksChanged. They are applied once
     * there and then cleared. They stay null for offline sessions that do not loop.
     */
    TrackInfo[] pendingSelections;
    String contentId;
    String title;
    String description;
    /**
     * Read by restorePlaybackPosition to choose between seeking to the start position and seeking
     * to 0. stop resets it to 0.
     */
    int durationMs;
    ContentInfo selectedTrackInfo;
    ContentCatalog contentCatalog;

    private ConnectivityMonitor connectivityMonitor;

    /**
     * Starts true. It is cleared when an error triggers the automatic retry and set again on the
     * next ready state, so at most one retry happens per ready cycle.
     */
    private boolean prepared = true;
    /**
     * Each new value posted here runs restorePlaybackPosition on the main thread through the
     * observer. initializePlayer attaches the observer with observeForever and destroy detaches
     * it. onDrmSessionAcquired also reads the current value.
     */
    MutableLiveData<TimeRange> resumeRange = new MutableLiveData<>();
    Observer<TimeRange> resumeRangeObserver = (TimeRange newRange) -> {
        restorePlaybackPosition(newRange);
    };

    /**
     * Logs decoder names as they initialise. Exceptions are caught so that an analytics failure
     * cannot escape into the player's callback.
     */
    private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            try {
                AnalyticsEvents.logVideoDecoder(analyticsLogger, decoderName);
                AppLog.debug("vcdc", decoderName);
            } catch (Exception exception) {
                AppLog.error(TAG, Log.getStackTraceString(exception));
            }
        }

        @Override
        public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            try {
                AnalyticsEvents.logAudioDecoder(analyticsLogger, decoderName);
                AppLog.debug("acdc", decoderName);
            } catch (Exception exception) {
                AppLog.error(TAG, Log.getStackTraceString(exception));
            }

        }
    }; 
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private TextOutput textOutput;
    private VideoSizeListener videoSizeListener;
    private VdoPlayer.VideoSize lastVideoSize;
    /**
     * Each callback calls the interface default and then logs a short label to the analytics
     * logger.
     */
    DrmSessionEventListener drmSessionListener = new DrmSessionEventListener() {
        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysLoaded(windowIndex, mediaPeriodId);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Key Loaded");
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysRemoved(windowIndex, mediaPeriodId);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Keys Removed");
        }

        @Override
        public void onDrmSessionReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmSessionReleased(windowIndex, mediaPeriodId);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Session Released");
        }

        @Override
        public void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, int state) {
            DrmSessionEventListener.super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Session Acquired");
            // getTracks rebuilds excludedTracks as a side effect. It must run before
            // excludedTracks is read, so the log lists the current sets of supported and rejected
            // tracks.
            TrackInfo[] tracks = getTracks();
            logTrackList(tracks, excludedTracks.toArray(new TrackInfo[0]));
            // If a resume range arrived before the DRM session did, the position is applied now as
            // well.
            TimeRange range = resumeRange.getValue();
            if (range != null) {
                restorePlaybackPosition(range);
            }
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception exception) {
            DrmSessionEventListener.super.onDrmSessionManagerError(windowIndex, mediaPeriodId, exception);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Session Manager Error");
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysRestored(windowIndex, mediaPeriodId);
            AnalyticsEvents.logDrmEvent(analyticsLogger, "Key Restored");
        }
    };
    /**
     * -1 means no usable stored position. restorePlaybackPosition recomputes it on each call.
     */
    private int resumePosition = -1;
    private ResumeSeekListener resumeSeekListener;
    private int startPosition = 0;
    /**
     * Video tracks that isSupportedVideoFormat rejects. Each getAvailableTracks call replaces the
     * set, and it is null until the first such call.
     */
    private ArraySet<TrackInfo> excludedTracks = null;
    /**
     * Parsed caption files keyed by URL. It is a concurrent map because the loader threads write
     * to it while the main thread may read it.
     */
    private final ConcurrentHashMap<String, CaptionFile> subtitleCache = new ConcurrentHashMap<>();

    /**
     * The last state seen by onPlaybackStateChanged, starting at 1 (idle). It lets the listener
     * detect entry into and exit from buffering (2).
     */
    private volatile int playerState = 1;
    /**
     * Set on the first ready state of a session. It guards the single started report and the
     * sizing of coveredSeconds. stop resets it.
     */
    private volatile boolean readyNotified = false;
    /**
     * When false, an EXO_ERROR is sent as a start error through INVALIDATE_SESSIONS. It becomes
     * true once the video starts or a start error is reported, and stop resets it.
     */
    private volatile boolean errorReported = false;
    volatile boolean stopped = false;
    boolean released = false;

    /**
     * totalPlayed counts every second reached by continuous playback, including seconds replayed.
     * totalCovered counts distinct seconds. Both go into the stats JSON.
     */
    private long totalPlayed = 0;
    private long totalCovered = 0;
    private long lastSecond = 0; 
    // one play counter per second of the video
    private int[] coveredSeconds = new int[0]; 

    /**
     * Runs every 500 ms on the handler once started. It reports progress and buffer changes and
     * keeps the play counters.
     */
    private Runnable positionTicker = new Runnable() {
        private long lastPosition = 0;
        private long lastBuffered = 0;

        @Override
        public void run() {
            long position = getCurrentTime();
            long buffered = getBufferedPosition();

            // Listeners are notified only when a value changes, so a paused player sends no
            // repeated onProgress calls.
            if (position != lastPosition) {
                for (VdoPlayer.PlaybackEventListener listener : listeners) {
                    listener.onProgress(position);
                }
            }
            if (buffered != lastBuffered) {
                for (VdoPlayer.PlaybackEventListener listener : listeners) {
                    listener.onBufferUpdate(buffered);
                }
            }
            lastPosition = position;
            lastBuffered = buffered;

            
            // Example: position 12,400 ms gives second 12. If lastSecond was 11, totalPlayed
            // rises, and coveredSeconds[12] goes from 0 to 1 with totalCovered rising. A second
            // tick still at 12 does not count again, and a seek from 11 to 40 counts nothing.
            int currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(position);
            long currentSec = currentSecond;
            try {

                // only count seconds reached by continuous playback
                if (currentSec == lastSecond+1) { 
                    totalPlayed++;
                    // Seconds past the array are still counted in totalPlayed but get no coverage.
                    // The array is empty when the duration was unknown or three hours or more.
                    if (currentSecond < coveredSeconds.length) {
                        if (coveredSeconds[currentSecond] == 0) {
                            coveredSeconds[currentSecond] = 1;
                            totalCovered++;
                        } else {
                            coveredSeconds[currentSecond]++;
                        }
                       
                        // Second 0 is never sent to onSecondPlayed.
                        if (currentSecond > 0 && analyticsLogger != null) {
                            analyticsLogger.onSecondPlayed(currentSecond);
                        }
                    }
                }
            } catch (RuntimeException e) {
                AppLog.error(TAG, Log.getStackTraceString(e));
            } finally {
                // lastSecond is updated in finally, so a failing counter step cannot leave it
                // behind the position and stop all later counting.
                lastSecond = currentSec;
            }

            // Reschedules itself. Only handler.removeCallbacks, in stop or destroy, ends the loop.
            handler.postDelayed(positionTicker, 500L);
        }
    };
    /**
     * Sends stats every 15 s. The finally block reschedules it even when building or sending the
     * stats throws.
     */
    private Runnable statsReporter = new Runnable() {
        @Override
        public void run() {
            try {
                if (analyticsLogger != null) {
                    analyticsLogger.sendStats(buildAnalyticsJson());
                }
            } catch (Exception e) {
                AppLog.error(TAG, Log.getStackTraceString(e));
            } finally {
                handler.postDelayed(statsReporter, 15000L);
            }
        }
    };
    /**
     * Player callbacks. Listener notifications go through handler messages instead of calling
     * listeners directly.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onTracksChanged(Tracks tracks) {
            // getAvailableTracks also rebuilds excludedTracks and may change the selector's
            // maximum video bitrate, so this call has side effects beyond reading the tracks.
            TrackInfo[] availableTracks = getAvailableTracks();
            TrackInfo[] selectedTracks = getSelectedTracks();
            // Both arrays travel in one Pair, so listeners receive a matching available/selected
            // snapshot on the handler thread.
            handler.obtainMessage(REPORT_TRACK_LIST, Pair.create(availableTracks, selectedTracks)).sendToTarget();

            try {
                AnalyticsEvents.logSelectedTracks(analyticsLogger, selectedTracks);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only online or looping sessions restore selections. The array is cleared after one
            // pass, so later track changes do not apply it again.
            if (!playbackInfo.drmParams.offline || playbackInfo.loop) {
                if (pendingSelections != null && pendingSelections.length > 0) {
                    AppLog.debug(TAG, "restore selections");
                    for (TrackInfo selection : pendingSelections) {
                        try {
                            // Each selection gets its own try, so a NullPointerException on one
                            // entry does not skip the rest.
                            applyTrackSelection(selection);
                        } catch (NullPointerException npe) {
                             AppLog.error(TAG, Log.getStackTraceString(npe));
                        }
                    }
                    pendingSelections = null;
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            AppLog.debug(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            AppLog.debug(TAG, "state changed: " + player.getPlayWhenReady() + " " + AppLog.stateName(state));
            // The previous state is captured before the field is overwritten. Both buffering
            // messages depend on comparing the old state with the new one.
            final int prevState = playerState;
            playerState = state;
            switch (state) {
                case 2: // buffering
                    if (prevState != 2) {
                        // arg1 1 means buffering started. It is sent only when entering state 2,
                        // not on repeated buffering callbacks.
                        handler.obtainMessage(REPORT_BUFFERING, 1, 0).sendToTarget();
                    }
                    break;
                case 3: // ready
                    prepared = true;
                    // Only the first ready state of a session reports the start, sizes the
                    // coverage array and starts the ticker. Later ready states after seeks or
                    // rebuffering skip this.
                    if (!readyNotified) {
                        readyNotified = true;
                        handler.obtainMessage(REPORT_VIDEO_STARTED).sendToTarget();
                        long durationMillis = getDuration();
                        int durationSeconds = 0;
                        // Example: a duration of 125,000 ms gives 125 slots. A duration of 0 or
                        // less (including an unknown one), or three hours or more, gives 0 slots.
                        if (durationMillis > 0 && durationMillis < TimeUnit.HOURS.toMillis(3)) {
                            durationSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(durationMillis);
                        }
                        coveredSeconds = new int[durationSeconds];
                        java.util.Arrays.fill(coveredSeconds, 0);
                        // Starts the position ticker, which keeps running until stop or destroy
                        // removes it.
                        handler.post(positionTicker);
                    }
                    if (prevState == 2) {
                        // arg1 0 means buffering ended. It is sent only when leaving state 2 for
                        // ready.
                        handler.obtainMessage(REPORT_BUFFERING, 0, 0).sendToTarget();
                    }
                    break;
                case 4: // ended
                    handler.obtainMessage(REPORT_VIDEO_ENDED).sendToTarget();
                    break;
                case 1: // idle
                    AppLog.debug(TAG, "unexpected state : " + AppLog.stateName(state));
                    break;
            }
            // Every state change is also relayed with the current playWhenReady in arg1 and the
            // new state in arg2.
            handler.obtainMessage(STATE_CHANGED, (player.getPlayWhenReady() ? 1 : 0), state).sendToTarget();
        }

        @Override
        public void onRenderedFirstFrame() {}

        @Override
        public void onVideoSizeChanged(androidx.media3.common.VideoSize videoSize) {
            AppLog.debug(TAG, String.format(Locale.US, "size: %d x %d (pr %f)", videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio));
            try {
                AnalyticsEvents.logVideoSize(analyticsLogger, videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            } catch (Exception exception) {
                AppLog.error(TAG, Log.getStackTraceString(exception));
            }
            // The listener is read into a local once, so the null check and the call use the same
            // reference.
            VideoSizeListener listener = videoSizeListener;
            // Sizes with a zero dimension are ignored. lastVideoSize keeps the last valid size for
            // getVideoSize.
            if (videoSize.width > 0 && videoSize.height > 0) {
                lastVideoSize = new VdoPlayer.VideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
            if (videoSize.width > 0 && videoSize.height > 0 && listener != null) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onPlayerError(PlaybackException playbackException) {
            // The subclass turns the exception into a PlayerError whose code drives the branches
            // below.
            PlayerError error = mapPlaybackError(playbackException);
            // retry once before reporting these errors
            if (prepared && (error.code == 6122 || error.code == 6120)) {
                prepared = false;
                retry();
                return;
            }

            // After release, errors with this code are dropped and never reach listeners.
            if (released && error.code == 6121) {
                return;
            }
            // Sent as EXO_ERROR so handleMessage can choose between the start-error path and the
            // fatal-error path.
            handler.obtainMessage(EXO_ERROR, error).sendToTarget();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Reads the current playback state so the message has the same shape as those from
            // onPlaybackStateChanged.
            handler.obtainMessage(STATE_CHANGED, playWhenReady ? 1 : 0, player.getPlaybackState()).sendToTarget();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            AppLog.debug(TAG, "params changed");
            // The speed is boxed as a Float in msg.obj. handleMessage unboxes it with a cast.
            handler.obtainMessage(REPORT_PLAYBACK_SPEED, parameters.speed).sendToTarget();
        }

        @Override
        public void onCues(CueGroup cues) {
            // Cues go only to the TextOutput set through setEventListener. Without one they are
            // dropped.
            if (textOutput != null) {
                textOutput.onCues(cues);
            }
        }
    };


    /**
     * Only logs load events. It has no effect on playback.
     */
    private MediaSourceEventListener mediaEventListener = new MediaSourceEventListener() {
        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, boolean wasCanceled) {
            AppLog.error(TAG, "load error " + loadEventInfo.dataSpec.toString() + "\n" + "type " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType + ", canc " + wasCanceled);
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            AppLog.debug(TAG, "load cancelled " + loadEventInfo.dataSpec.toString() + "\n" + "type " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType);
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData data, int retryCount) {
            AppLog.debug(TAG, "start " + loadEventInfo.dataSpec.toString());
        }
    };
    /**
     * Saves every 5 s under the same key that restorePlaybackPosition reads: the decoded id when
     * playbackInfo is set, otherwise mediaId. An offline session is marked as not ended.
     */
    private Runnable positionSaver = new Runnable() {
        @Override
        public void run() {
            try {
                storage.savePosition(playbackInfo.drmParams.playbackInfo == null ? playbackInfo.drmParams.mediaId : AppLog.decodeMediaId(playbackInfo.drmParams.playbackInfo), "" + player.getCurrentPosition());
                if (playbackInfo.drmParams.offline && !playbackInfo.loop) {
                    storage.setSessionEnded(playbackInfo.drmParams.mediaId, false);
                }
            } catch (UnsupportedEncodingException | JSONException exception) {
                AppLog.error(TAG, Log.getStackTraceString(exception));
            }
            // Reschedules every 5 s. restartPositionSaver removes a pending run before posting, so
            // only one chain runs.
            handler.postDelayed(positionSaver, 5000);
        }
    };


    /**
     * The Handler is always built on the main looper, whatever thread calls the constructor.
     * Storage is the process-wide KeyStore instance.
     */
    VdoBasePlayer(Context context, SurfaceView surfaceView, DrmSession analyticsLogger) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();

        this.subtitleSources = new ArrayList<>();
        // No event history is kept and no callback is registered. stop reads the combined stats
        // once for analytics.
        this.playbackStatsListener = new PlaybackStatsListener(false, null);
        this.analyticsLogger = analyticsLogger;
        this.storage = KeyStore.getInstance(context);
    }


    /**
     * Builds a TrackInfo for each selected track in each selected group. It finds the group's
     * renderer and group indices by matching the media TrackGroup against the mapped info, so the
     * id it builds can later be decoded by applyTrackSelection. It uses the same filters as
     * getAvailableTracks, and returns an empty array before the player exists.
     */
    private TrackInfo[] getSelectedTracks() {
        if (player == null || trackSelector == null) {
            return new TrackInfo[0];
        }
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        List<Tracks.Group> groupList = new ArrayList<>();
        for (Tracks.Group group : groups) {
            if (group.isSelected()) {
                groupList.add(group);
            }
        }
        List<TrackInfo> selectedList = new ArrayList<>();

        for (Tracks.Group trackGroup : groupList) {
            TrackGroup group = trackGroup.getMediaTrackGroup();
            int type = trackGroup.getType();

            HashMap<Integer, Format> groupFormats = new HashMap<>();

            for (int groupIndex = 0; groupIndex < trackGroup.getMediaTrackGroup().length; groupIndex++) {
                if (trackGroup.isTrackSelected(groupIndex)) {
                    groupFormats.put(groupIndex, trackGroup.getMediaTrackGroup().getFormat(groupIndex));
                }
            }

            int rendererIndexToUse = -1;
            int groupIndexToUse = -1;
            // If the same group appears under more than one renderer, the last match wins.
            // requireNonNull throws a NullPointerException when there is no mapped info yet.
            for (int rendererIndex = 0; Objects.requireNonNull(trackInfo).getRendererCount() > rendererIndex; rendererIndex++) {
                TrackGroupArray selectableGroups = trackInfo.getTrackGroups(rendererIndex);
                for (int groupIndex = 0; groupIndex < selectableGroups.length; groupIndex++) {
                    if (selectableGroups.get(groupIndex).equals(group)) {
                        rendererIndexToUse = rendererIndex;
                        groupIndexToUse = groupIndex;
                    }
                }
            }
            // A selected group that is not found in the mapped info contributes no tracks.
            if (rendererIndexToUse == -1 || groupIndexToUse == -1) {
                continue;
            }

            for (Map.Entry<Integer, Format> formatEntry : groupFormats.entrySet()) {
                if (type == C.TRACK_TYPE_TEXT && formatEntry.getValue().label == null) {
                    continue;
                }
                if (type == C.TRACK_TYPE_VIDEO && formatEntry.getValue().bitrate <= 0) {
                    continue;
                }
                TrackInfo info = AppLog.createTrack(rendererIndexToUse, groupIndexToUse,
                        formatEntry.getKey(), type, formatEntry.getValue());
                if (formatEntry.getValue().sampleMimeType != null &&
                        formatEntry.getValue().sampleMimeType.startsWith("video/")) {
                    if (!isSupportedVideoFormat(formatEntry.getValue())) {
                        continue;
                    }
                }
                selectedList.add(info);
            }
        }

        return selectedList.toArray(new TrackInfo[0]);
    }

    /**
     * Returns true only when a text renderer exists, no bitrate forcing flag is set, the session
     * is online or looping, mapped info exists, and no text group has an override with at least
     * one track index. Every other case returns false. With several text renderers, the last one
     * found is checked.
     */
    private boolean isNoCaptionSelected() {
        if (trackSelector == null) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                index = i;
            }
        }
        if (index < 0) {
            return false;
        }
        if (trackSelector.getParameters().forceHighestSupportedBitrate || trackSelector.getParameters().forceLowestBitrate) {
            return false;
        }
        if (playbackInfo.drmParams.offline && !playbackInfo.loop) {
            return false;
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return false;
        }
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(index);
        boolean selected = false;
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            Object override =
                    trackSelector.getParameters().overrides.get(group);

            // Once one group has a non-empty override, selected stays true for the rest of the
            // loop.
            selected = selected || override != null && !((TrackSelectionOverride) override).trackIndices.isEmpty();
        }
        return !selected;
    }

    /**
     * Example: buffered position 42,500 ms and current position 30,000 ms give 12,500 ms
     * remaining, sent as 12 s, with position 30 s. A negative difference is clamped to 0, and a
     * missing player gives zeros.
     */
    private String buildAnalyticsJson() throws JSONException {
        DrmSession logger = analyticsLogger;

        long remainingTime = player == null ? 0 : player.getBufferedPosition() - player.getCurrentPosition();
        if (remainingTime <= 0) {
            remainingTime = 0;
        }
        int bufferedVideo = logger == null ? 0 : logger.getBufferedVideo();

        Object stats = DrmSession.buildStats(
                bufferedVideo,
                player == null ? 0 : (int) (player.getCurrentPosition() / 1000),
                (int) (remainingTime / 1000),
                AnalyticsEvents.buildPlayerState(readyNotified, getPlaybackState(), getPlayWhenReady()),
                (int)totalPlayed, (int)totalCovered, 1.0,
                getPlaybackState() == 2,
                false, 0, 0, true, true, true
        );
        return stats.toString();
    }

    /**
     * Returns 1,000,000 when targetBitrate equals the largest bitrate among type-2 tracks,
     * otherwise 50,000. applyTrackSelection saves the selected format's bitrate plus this value.
     */
    private int getBitrateTolerance(int targetBitrate) {
        int highestBitrate = 0;
        TrackInfo[] tracks = getAvailableTracks();
        for (TrackInfo track : tracks) {
            if (track.type == 2) {
                int bitrate = track.bitrate;
                if (highestBitrate < bitrate) {
                    highestBitrate = bitrate;
                }
            }
        }
        return targetBitrate == highestBitrate ? 1000000 : 50000;
    }


    /**
     * Logs the start, then tells each listener the media is loaded. Listeners are skipped when
     * playbackInfo is already null.
     */
    private void notifyVideoStarted() {
        try {
            if (analyticsLogger != null)
                AnalyticsEvents.logVideoStarted(analyticsLogger);
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackInfo != null) {
                listener.onLoaded(playbackInfo.drmParams);
            }
        }
    }

    /**
     * Returns a boxed Long for the two known names and null for any other name.
     */
    private Object getStat(String statName) {
        switch (statName) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
        }
        return null;
    }

    private void notifyVideoEnded() {
        try {
            if (analyticsLogger != null) {
                AnalyticsEvents.logEvent(analyticsLogger, "videoEnded");
            }
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackInfo != null) {
                listener.onMediaEnded(playbackInfo.drmParams);
            }
        }
    }

    private void notifyPlaybackSpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    /**
     * Logs device info with the error, then gives each listener a SpecError built from the code,
     * the message and the HTTP status code in the error details.
     */
    private void notifyFatalError(PlayerError error) {
        try {
            if (analyticsLogger != null)
                AnalyticsEvents.logFatalError(analyticsLogger, TAG, AppLog.deviceInfo(context), error);
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackInfo != null) {
                listener.onError(playbackInfo.drmParams, new SpecError(
                        error.code, error.message, error.details.statusCode
                ));
            }
        }
    }

    /**
     * UnknownHostException maps to a network error and MalformedURLException to an invalid URL.
     * Every other exception, parse failures included, maps to a caption parse error.
     */
    private static void reportSubtitleError(Exception exception, final CaptionLoadListener callback) {
        final CaptionLoadListener.CaptionError errorType;
        if (exception instanceof UnknownHostException) {
            errorType = CaptionLoadListener.CaptionError.NETWORK_ERROR;
        } else if (exception instanceof MalformedURLException) {
            errorType = CaptionLoadListener.CaptionError.INVALID_FILE_URL;
        } else {
            errorType = CaptionLoadListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE;
        }

        callback.onError(errorType);
    }

    /**
     * Starts a new thread for each call. The result or error reaches the callback on the main
     * looper, never on the loader thread.
     */
    public static void loadSubtitlesAsync(final ConcurrentHashMap<String, CaptionFile> subtitleCache, final String subtitleUrl,
                                    final String language,
                                    final CaptionLoadListener callback) {
        Thread thread = new Thread(() -> {
            loadSubtitleFile(subtitleCache, subtitleUrl, callback, language);
        });
        thread.start();
    }

    private static void loadSubtitleFile(final ConcurrentHashMap<String, CaptionFile> subtitleCache, final String subtitleUrl, final CaptionLoadListener callback, final String language) {

        List<Caption> loadedCaptions = new ArrayList<>();

        // Only URLs not yet in the cache are opened and parsed. Cached files skip the network or
        // disk read.
        if (!subtitleCache.containsKey(subtitleUrl)) {
            CaptionFile captionFile;
            try {
                URL url;
                if (subtitleUrl.contains("https://") || subtitleUrl.contains("http://")) {
                    url = new URL(subtitleUrl);
                } else {
                    url = new URL("file://" + subtitleUrl);
                }
                InputStream inputStream = url.openStream();
                SubtitleParser subtitleParser = new SubtitleParser();
                captionFile = subtitleParser.parse(inputStream);
            } catch (final Exception subtitleLoadErrorCause) {
                AppLog.debug(TAG, "Subtitle parser failed with msg:" + subtitleLoadErrorCause.getMessage());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> reportSubtitleError(subtitleLoadErrorCause, callback));

                return;
            }
            loadedCaptions.addAll(captionFile.getCaptions());
            subtitleCache.put(subtitleUrl, captionFile);
        } else {
            if (subtitleCache != null) {
                if (subtitleCache.get(subtitleUrl) != null) {
                    CaptionFile cached = subtitleCache.get(subtitleUrl);
                    if (cached != null) {
                        loadedCaptions.addAll(cached.getCaptions());
                    }
                }
            }
        }

        final List<Caption> extractedCaptions = new ArrayList<>();

        for (Caption c : loadedCaptions) {
            if (c.getText() == null) {
                continue;
            }
            String captionLangCode = c.getText();
            // The language argument is matched case-insensitively as a substring of each caption's
            // text. An empty argument keeps every caption whose text is not null.
            boolean isOfRequestedLanguage = captionLangCode.toLowerCase().contains(language.toLowerCase());
            if (isOfRequestedLanguage) {
                extractedCaptions.add(c);
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Delivery happens on the main looper even when the result is an empty list.
        handler.post(() -> {
            deliverSubtitles(callback, extractedCaptions);
        });
    }

    private static void deliverSubtitles(final CaptionLoadListener callback, List<Caption> captions) {
        callback.onCaptionsLoaded(captions);
    }


    private void notifyPlayerStateChanged(boolean playWhenReady, int playerState) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playerState);
        }
    }

    private void deliverCues(Cue[] cues) {
        if (cueListener != null) {
            cueListener.onCues(cues);
        }
    }

    /**
     * Applies one choice to the track selector. Two sentinel values are handled first. Any other
     * TrackInfo has its id decoded into renderer, group and track indices and becomes an override
     * for a single track. It does nothing before the player and selector exist.
     */
    private void applyTrackSelection(TrackInfo info) {
        if (player == null || trackSelector == null) {
            return;
        }

        // Turning captions off disables the last text renderer found. A later text selection turns
        // it back on through setRendererDisabled(false).
        if (info == TrackInfo.NO_CAPTIONS) {
            int index = -1;
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    index = i;
                }
            }
            if (index >= 0) {
                trackSelector.setParameters(
                        trackSelector.getParameters().buildUpon().setRendererDisabled(index, true)
                );
            }
            return;
        }
        // Clearing the video overrides and both forcing flags hands video choice back to adaptive
        // selection.
        if (info == TrackInfo.NO_VIDEO) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().clearOverridesOfType(
                            C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(false).setForceLowestBitrate(false)
            );
            return;
        }

        // The id holds the three indices that AppLog.createTrack put into it. Any negative index
        // is logged and the selection is ignored.
        int rendererIndex = AppLog.getRendererIndex(info.id);
        int groupIndex = AppLog.getGroupIndex(info.id);
        int trackIndex = AppLog.getTrackIndex(info.id);
        if (rendererIndex < 0 || groupIndex < 0 || trackIndex < 0) {
            AppLog.error(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]",
                    rendererIndex, groupIndex, trackIndex));
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        TrackGroup trackGroup = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex);
        int shiftingType = -1;
        // Only types 1, 2 and 3 (audio, video and text) get an override. Other types leave the
        // selector unchanged.
        if (info.type == 2) {
            shiftingType = 2;
        } else if (info.type == 1) {
            shiftingType = 1;
        } else if (info.type == 3) {
            shiftingType = 3;
        }
        if (shiftingType != -1) {
            // Removes the existing overrides of this type, enables the renderer again and adds an
            // override for the single chosen track index, all in one parameters update.
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().clearOverridesOfType(shiftingType).setRendererDisabled(rendererIndex,
                                    false).addOverride(
                                    new TrackSelectionOverride(trackGroup, trackIndex))
                            .build()
            );
            if (shiftingType == 2) {
                int bitrate = trackGroup.getFormat(trackIndex).bitrate;
                // Example: if the largest video bitrate is 2,000,000 and the user picks it,
                // 3,000,000 is saved. Picking 800,000 saves 850,000. initializePlayer reads the
                // saved value when the bitrate is to be remembered.
                AudioDevice.getInstance().saveBitrate(context, bitrate + getBitrateTolerance(bitrate));
            }
        }
    }


    private void notifyTracksChanged(TrackInfo[] availableTracks, TrackInfo[] selectedTracks) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onTracksChanged(availableTracks, selectedTracks);
        }
    }

    /**
     * Checks the default decoders for the format's MIME type. Wider-or-square formats need a
     * decoder that supports their size and frame rate. Taller formats need a decoder that supports
     * the format and a display at least that size. It returns true when no decoder list is found
     * or when the check throws.
     */
    private boolean isSupportedVideoFormat(Format trackFormat) {
        try {
            List<MediaCodecInfo> codecs = MediaCodecSelector.DEFAULT.getDecoderInfos(trackFormat.sampleMimeType, true, false);
            if (codecs != null && !codecs.isEmpty()) {
                for (MediaCodecInfo codec : codecs) {
                    if (codec.isFormatSupported(context, trackFormat)) {
                        int w = trackFormat.width;
                        int h = trackFormat.height;
                        float frameRate = trackFormat.frameRate;
                        // A width equal to the height takes this branch, so square video is
                        // checked against the decoder's size and rate limits.
                        if (w >= h) {
                            if (codec.isVideoSizeAndRateSupportedV21(w, h, frameRate)) {
                                return true;
                            }
                        } else {
                            if (h > w && isScreenAtLeast(w, h)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Logs the error with device info, then calls onLoadError on listeners. notifyFatalError calls
     * onError instead.
     */
    private void reportPlaybackError(PlayerError error) {
        try {
            if (analyticsLogger != null) {
                AnalyticsEvents.logPlaybackError(analyticsLogger, TAG, AppLog.deviceInfo(context), error);
            }
        } catch (JSONException | NullPointerException exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackInfo != null) {
                listener.onLoadError(playbackInfo.drmParams, new SpecError(
                        error.code, error.message, error.details.statusCode
                ));
            }
        }
    }

    /**
     * Writes each track as a JSON record, marking listed tracks "yes" and excluded ones "no".
     * Nothing is logged without a logger.
     */
    private void logTrackList(final TrackInfo[] tracks, final TrackInfo[] excludedTracks) {
        try {
            if (analyticsLogger != null) {
                for (TrackInfo track : tracks) {
                    logTrackInfo(track, "yes");
                }
                for (TrackInfo t : excludedTracks) {
                    logTrackInfo(t, "no");
                }
            }
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
    }

    private void logTrackInfo(TrackInfo trackInfo, String supported) {
        try {
            JSONObject track = new JSONObject();
            track.put("type", trackInfo.type);
            track.put("codec", trackInfo.codec);
            track.put("height", trackInfo.height);
            track.put("width", trackInfo.width);
            track.put("supported", supported);
            analyticsLogger.logTrack(track.toString());
        } catch (JSONException e) {
            AppLog.error(TAG, "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    /**
     * Marks an offline session ended. The saver and seekTo set the same flag back to false while
     * playback continues.
     */
    private void saveContentState(String contentId) {
        storage.setSessionEnded(contentId, true);
    }

    /**
     * Removing before posting keeps exactly one saver chain running, however often a restore
     * happens.
     */
    private void restartPositionSaver() {
        handler.removeCallbacks(positionSaver);
        handler.post(positionSaver);
    }

    /**
     * Works out where to start. It reads the stored position, applies the resume range's start and
     * time limit, then lets the config's positions and the resume setting decide the start point
     * and whether to ask the user. It then sets playWhenReady, seeks, and restarts the periodic
     * saver.
     */
    void restorePlaybackPosition(TimeRange range) {
        resumePosition = -1;
        startPosition = 0;

        try {
            // Uses the same key as positionSaver and seekTo, so the stored position read here is
            // the one they wrote.
            contentId = playbackInfo.drmParams.playbackInfo == null ? playbackInfo.drmParams.mediaId : AppLog.decodeMediaId(playbackInfo.drmParams.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException exception) {
            exception.printStackTrace();
        }
        // Returns the stored position as a string together with the time it was saved.
        Pair<String, Date> p = storage.getPosition(contentId);
        if (p != null) {
            try {
                resumePosition = Integer.parseInt(p.first);

                // Example: endMs 86,400,000 with a position saved two days ago gives
                // resumePosition = startMs. endMs 0 turns off the age check.
                long startMs = range.startMs;
                long timeLimitMs = range.endMs;
                // a stored position older than the time limit falls back to the default start
                if (timeLimitMs != 0 && timeLimitMs < (System.currentTimeMillis() - p.second.getTime())) {
                    resumePosition = (int) startMs;
                }
            } catch (Exception ex) {
                // A stored position that cannot be parsed counts as no usable position.
                resumePosition = -1;
            }
        } else {
            // With nothing stored, the range start is used and recorded, so the next session finds
            // an entry.
            resumePosition = (int) range.startMs;
            storage.initPosition(contentId, String.valueOf(resumePosition));
        }

        boolean shouldPlay;
        startPosition = 0;
        int appPosition = playbackInfo.drmParams.initialPosition;
        // resumeEnabled in the config allows resuming. Without it, the catalog's resume feature
        // flag decides.
        boolean reload = playbackInfo.drmParams.resumeEnabled;

        if (reload) {
            shouldPlay = true;
        } else {
            shouldPlay = Boolean.TRUE.equals(getContentCatalog().getSettings().getFeatures().getResumeEnabled());
        }

        boolean askUserToResume = true;

        int savedPosition;
        savedPosition = playbackInfo.drmParams.initialPosition;

        // A positive restorePosition takes precedence over initialPosition.
        int startPos = playbackInfo.restorePosition;

        if (startPos > 0) {
            savedPosition = startPos;
        }

        if (shouldPlay) {
            // Example: initialPosition -1 and restorePosition 0 give the stored resumePosition,
            // say 90,000, and the user is still asked. An initialPosition of 0 starts at 0 without
            // asking.
            if (savedPosition <= 0) {
                if (appPosition >= 0) {
                    AppLog.debug(TAG, "resume to " + appPosition);
                    startPosition = appPosition;
                    askUserToResume = false;
                } else {
                    AppLog.debug(TAG, "resume to " + resumePosition);
                    startPosition = resumePosition;
                }
            } else {
                AppLog.debug(TAG, "restore to " + savedPosition);
                startPosition = savedPosition;
                askUserToResume = false;
            }
        } else {
            // When resuming is not enabled, the stored position is never used and the user is
            // never asked. The start is a given position or 0.
            if (savedPosition <= 0) {
                if (appPosition >= 0) {
                    AppLog.debug(TAG, "resume to " + appPosition);
                    startPosition = appPosition;
                }
            } else {
                AppLog.debug(TAG, "restore to " + savedPosition);
                startPosition = savedPosition;
            }
            askUserToResume = false;
        }

        // The prompt happens only past 2,000 ms and only with a listener set. The player is paused
        // and the listener gets the position. Otherwise the config's playWhenReady applies.
        if (shouldPlay && askUserToResume && startPosition > 2000 && resumeSeekListener != null) {
            player.setPlayWhenReady(false);
            resumeSeekListener.onResumeAvailable(startPosition);
        } else {
            player.setPlayWhenReady(playbackInfo.playWhenReady);
        }
        // Seeks to startPosition only when durationMs is more than 5 s beyond it,
        // otherwise to 0. For example, duration 60,000 and start 30,000 seeks to 30,000, while start
        // 58,000 seeks to 0.
        if ((durationMs - startPosition) > 5000) {
            seekTo(startPosition);
        } else {
            seekTo(0);
        }

        // The saver starts only after the seek, so its first save records the new position.
        restartPositionSaver();
    }

    /**
     * Decodes Base64 without line wrapping, reads the bytes as UTF-8 and parses them into cues. An
     * empty result posts nothing. Cues reach the listener on the handler thread.
     */
    void loadEncodedCues(String encodedCues)  throws UnsupportedEncodingException, JSONException{
        final Cue[] cues = AppLog.parseCues(new String(Base64.decode(encodedCues, Base64.NO_WRAP), "UTF-8"));

        if (cues.length == 0) {
            return;
        }

        handler.post(() -> deliverCues(cues));
    }

    /**
     * Returns the position of the first selected text track among the available text tracks,
     * compared with equals, or -1 when no text track is selected or it is not in the available
     * list.
     */
    private int getSelectedCaptionIndex() {
        TrackInfo[] tracks = getTracks();

        Log.i(TAG, tracks.length + " tracks available");
        List<TrackInfo> trackList = new ArrayList<>();
        for (TrackInfo info : tracks) {
            if (info.type == 3) {
                trackList.add(info);
            }
        }

        TrackInfo[] selected = getCurrentTracks();
        TrackInfo selectedTrack = null;
        for (TrackInfo i : selected) {
            if (i.type == 3) {
                selectedTrack = i;
                break;
            }
        }

        if (selectedTrack != null) {
            for (int i = 0; i < trackList.size(); i++) {
                TrackInfo t = trackList.get(i);
                if (t.equals(selectedTrack)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Configures the selector before the player is built. Caption language precedence is: the
     * remembered caption language (only if that feature is on and a source for it exists), then
     * playbackInfo.captionLanguage, then drmParams.preferredLanguage, then the preferred caption
     * source's language.
     */
    private void initializePlayer() {
        if (playbackInfo.drmParams.offline && !playbackInfo.loop) {
            // Offline sessions that do not loop run the subclass hook before any player objects
            // are created.
            onBeforePlayback();
        }

        // The observer attaches here, so a range posted earlier is delivered immediately.
        resumeRange.observeForever(resumeRangeObserver);

        // Asynchronous codec queueing is forced, and extension renderers are turned off, so only
        // the built-in decoders are used.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context).forceEnableMediaCodecAsynchronousQueueing().setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        DefaultTrackSelector.Parameters.Builder selectionParameters;

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

        AdaptiveTrackSelection.Factory adaptive = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(context, adaptive);

        SubtitleTrack favoredTextStream = AppLog.findPreferredCaption(context, subtitleSources);

        String favoredRenditionId = playbackInfo.drmParams.preferredLanguage;
        String captionLanguage = playbackInfo.captionLanguage;

        // Offline non-looping sessions skip restoring track selections. The bitrate caps further
        // down are skipped for them as well.
        pendingSelections = playbackInfo.drmParams.offline && !playbackInfo.loop ?
                null : playbackInfo.tracks;

        // The remembered caption language counts only when a subtitle source for it exists.
        String vdoLang = AudioDevice.getInstance().getCaptionLanguage(context);
        boolean captionsExists = AppLog.hasCaption(vdoLang, subtitleSources);

        if (contentCatalog.getSettings().getFeatures().rememberCaptionLanguage() && captionsExists) {
            selectionParameters = trackSelector.getParameters().buildUpon().setPreferredTextLanguage(vdoLang);
            trackSelector.setParameters(selectionParameters.build());
        } else if (captionLanguage != null) {
            selectionParameters = trackSelector.getParameters().buildUpon().setPreferredTextLanguage(captionLanguage);
            trackSelector.setParameters(selectionParameters.build());
        } else if (AppLog.isEmpty(favoredRenditionId)) {
            if (favoredTextStream != null && !AppLog.isEmpty(favoredTextStream.getLanguage())) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredTextLanguage(favoredTextStream.getLanguage())
                        .build());
            }
        } else {
            selectionParameters = trackSelector.getParameters().buildUpon().setPreferredTextLanguage(favoredRenditionId);
            trackSelector.setParameters(selectionParameters.build());
        }

        int savedPreferredBitrate = 0;
        // Example: maxBitrateKbps 1,500 caps video at 1,500,000 bps. A remembered bitrate, when
        // that feature is on, takes precedence over this cap and over the metadata cap.
        if (!playbackInfo.drmParams.offline || playbackInfo.loop) {
            int maxBitrateKbps = playbackInfo.drmParams.maxBitrateKbps;
            if (contentCatalog.getSettings().getFeatures().rememberBitrate()) {
                savedPreferredBitrate = AudioDevice.getInstance().getSavedBitrate(context);
                if (savedPreferredBitrate > 0) {
                    trackSelector.setParameters(trackSelector.getParameters().
                            buildUpon().setMaxVideoBitrate(savedPreferredBitrate));
                } else {
                    savedPreferredBitrate = 0;
                }
            } else if (maxBitrateKbps > 0 && maxBitrateKbps < Integer.MAX_VALUE) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                        .setMaxVideoBitrate(maxBitrateKbps * 1000));
            } else {
                try {
                    // sourceTitle is parsed into LicenseMetadata. A JSONException is logged and
                    // leaves no cap.
                    final LicenseMetadata metadata = new LicenseMetadata(playbackInfo.sourceTitle);
                    int dbKbps = metadata.getBitrateKbps();
                    AppLog.debug(TAG,"dbkbps " + dbKbps) ;
                    if (dbKbps > 0) {
                        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(
                                dbKbps * 1000));
                    }
                } catch (JSONException ignored) {
                    AppLog.error(TAG, Log.getStackTraceString(ignored));
                }
            }

            // Force-lowest comes from videoSelectionFlag. Force-highest is set by
            // bitrateSelectionFlag or by finding a saved bitrate above.
            trackSelector.setParameters(trackSelector.getParameters().buildUpon().setForceLowestBitrate(
                    playbackInfo.drmParams.videoSelectionFlag).setForceHighestSupportedBitrate(playbackInfo.drmParams.bitrateSelectionFlag ||
                    savedPreferredBitrate != 0));
        }

        String userAgent = AppLog.userAgent(context, TAG);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // A single-thread executor serves the Cronet data source, which uses the engine from the
        // shared HttpEngineProvider.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        CronetDataSource.Factory httpFactory = new CronetDataSource.Factory(HttpEngineProvider.INSTANCE.get(context).getEngine(), executorService);

        MediaSource mediaSource = createMediaSource(
                new DefaultDataSource.Factory(context, httpFactory),
                mediaEventListener, mainHandler, userAgent);

        // new Handler() uses the current thread's looper, which is the main looper when this runs
        // from handleMessage.
        mediaSource.addDrmEventListener(new Handler(), drmSessionListener);
        // Seconds are converted to microseconds, the unit ClippingMediaSource takes. For example, start 30
        // with end 0 gives 30,000,000 to Long.MIN_VALUE. An end of 0 or less, or of
        // Integer.MAX_VALUE and above, is passed as Long.MIN_VALUE (the end of the source).
        if (playbackInfo.drmParams.startTimeSec > 0 || playbackInfo.drmParams.endTimeSec > 0) {
            long startTimeUs = playbackInfo.drmParams.startTimeSec > 0 ? playbackInfo.drmParams.startTimeSec * 1_000_000L : 0;
            long endTimeUs = playbackInfo.drmParams.endTimeSec > 0 && playbackInfo.drmParams.endTimeSec < Integer.MAX_VALUE ?
                    playbackInfo.drmParams.endTimeSec * 1_000_000L : Long.MIN_VALUE;
            mediaSource = new ClippingMediaSource(mediaSource, startTimeUs, endTimeUs);
        }

        // Example: maxBufferMs 30,000 is raised to 50,000, 120,000 is kept, and 0 or less becomes
        // 50,000. The maximum is never below the 50,000 ms minimum.
        int minBuffer = 50_000;
        int maxBuffer = playbackInfo.drmParams.maxBufferMs;
        if (maxBuffer > 0) {
            maxBuffer = Math.max(minBuffer, maxBuffer);
        } else {
            maxBuffer = minBuffer;
        }
        // Playback starts after 2.5 s of buffer, or after 5 s once a rebuffer has happened.
        int bufForPlayback = 2500;
        int bufForPlaybackAfterRebuffer = 5000;

        loadControlBuilder.setBufferDurationsMs(minBuffer, maxBuffer, bufForPlayback, bufForPlaybackAfterRebuffer);

        DefaultLoadControl loadControl = loadControlBuilder.build();

        player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector).setLoadControl(loadControl)
                .build();

        // Side-loaded WebVTT reaches the text renderer as raw text/vtt samples from
        // SingleSampleMediaSource, which media3 1.10 decodes only in legacy mode. A restored
        // caption language "none" (captions turned off, PlayerDelegate.setSelectedTracks) keeps
        // the text renderer off.
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRenderer(i) instanceof TextRenderer) {
                ((TextRenderer) player.getRenderer(i)).experimentalSetLegacyDecodingEnabled(true);
                if ("none".equals(playbackInfo.captionLanguage)) {
                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(i, true));
                }
            }
        }

        // Listeners are registered before prepare, so no early state, track or error callbacks are
        // missed.
        player.addListener(playerListener);

        player.setVideoSurfaceView(surfaceView);

        player.addAnalyticsListener(analyticsListener);

        player.addAnalyticsListener(playbackStatsListener);

        player.setPlayWhenReady(playbackInfo.playWhenReady);
        player.setPlaybackSpeed(playbackInfo.playbackRate);
        // false keeps the current position instead of resetting it. prepare then starts loading.
        player.setMediaSource(mediaSource, false);
        player.prepare();
    }

    @Override
    public boolean isAvailable() {
        // Always true for this player.
        return true;
    }

    @Override
    public ContentInfo getCurrentMedia() {
        return selectedTrackInfo;
    }

    @Override
    public void onDebugDetected() {
        // The REPORT_ERROR message is queued before stop is posted to the same handler, so the
        // fatal error reaches listeners before stop sets stopped, which would otherwise suppress
        // it.
        ErrorInfo details = new ErrorInfo("adb", -1, null, null);
        PlayerError error = new PlayerError(
                1202, ErrorCodes.getMessage(1202), details
        );
        handler.obtainMessage(REPORT_ERROR, error).sendToTarget();
        handler.post(this::stop);
    }

    protected abstract void onBeforePlayback();

    protected abstract PlayerError mapPlaybackError(PlaybackException playbackException);

    protected abstract MediaSource createMediaSource(DataSource.Factory dataSourceFactory,
                                             MediaSourceEventListener eventListener,
                                             Handler eventHandler,
                                             String userAgent);

    /**
     * Drops references and releases the analytics logger, then removes all three runnables and the
     * resume observer. The ExoPlayer itself is released through release().
     */
    @Override
    public void destroy() {
        context = null;
        listeners.clear();
        subtitleSources.clear();
        cueListener = null;
        surfaceView = null;
        analyticsListener = null;
        videoSizeListener = null;
        textOutput = null;
        playerListener = null;
        mediaEventListener = null;
        if (analyticsLogger != null) {
            analyticsLogger.release();
        }
        handler.removeCallbacks(positionTicker);
        handler.removeCallbacks(statsReporter);
        handler.removeCallbacks(positionSaver);
        resumeRange.removeObserver(resumeRangeObserver);
        positionTicker = null;
        statsReporter = null;
        positionSaver = null;
    }

    /**
     * Compares the default display's pixel size with the given width and height. It returns false
     * when no WindowManager is available.
     */
    public boolean isScreenAtLeast(int width, int height) {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        boolean flag = false;
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels >= width && metrics.heightPixels >= height) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Resets stopped, gives the config to the subclass, restarts the stats reporter with a single
     * chain, and replaces any running connectivity monitor. Monitoring is skipped when the config
     * says so or the app is debuggable.
     */
    @Override
    public void prepare(SourceConfig config) {
        this.stopped = false;
        playbackInfo = config;

        onPlaybackInfoSet(config);

        handler.removeCallbacks(statsReporter);
        handler.post(statsReporter);

        if (connectivityMonitor != null) {
            connectivityMonitor.stop();
        }
        if (!playbackInfo.drmParams.skipMonitor && !(AppLog.isDebuggable(context) )) {
            connectivityMonitor = new ConnectivityMonitor(context);
            connectivityMonitor.start(this);
        }
    }

    /**
     * Walks the whole cause chain for an IllegalStateException or IllegalArgumentException whose
     * message contains "setSurface".
     */
    boolean isSurfaceError(Throwable throwable) {
        Throwable cause = throwable;
        while (cause != null) {
            if (cause instanceof IllegalStateException || cause instanceof IllegalArgumentException) {
                String message = cause.getMessage();
                if (message != null && message.contains("setSurface")) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Before the player exists, this falls back to the config's autoPlay, and to false when
        // there is no config.
        return player != null ? player.getPlayWhenReady() : playbackInfo != null && playbackInfo.drmParams.autoPlay;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        try {
            if (analyticsLogger != null) {
                AnalyticsEvents.logEvent(analyticsLogger, playWhenReady ? "play" : "pause");
            }
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Prepares again and forces play. onPlayerError uses it for its single automatic retry.
     */
    @Override
    public void retry() {
        if (player != null) {
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public long getDuration() {
        // Passes through the player's duration, which can be C.TIME_UNSET while unknown. It
        // returns 0 before the player exists.
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public float getPlaybackSpeed() {
        return player != null ? player.getPlaybackParameters().speed : 1;
    }

    /**
     * Every message code listed returns true. Unknown codes return false, so the Handler does not
     * treat them as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case INVALIDATE_SESSIONS:
                if (stopped) {
                    return true;
                }
                // Only the first start error of a session is reported. A stopped session reports
                // nothing.
                if (!errorReported) {
                    errorReported = true;
                    reportPlaybackError((PlayerError) msg.obj);
                }
                return true;
            case START_PLAYER:
                if (stopped || released) {
                    AppLog.debug(TAG, "stopped or released, skip start");
                    return true;
                }
                try {
                    initializePlayer();
                } catch (Exception | NoClassDefFoundError throwable) {
                    String trace = Log.getStackTraceString(throwable);
                    AppLog.error(TAG, trace);

                    ErrorInfo details = new ErrorInfo("startFail", -1, null, trace);
                    int code;
                    // Maps a start failure: UnsupportedDrmException with reason 1 gives 1251, any other
                    // UnsupportedDrmException gives 6151, and everything else, including NoClassDefFoundError, gives 6101.
                    if (throwable instanceof UnsupportedDrmException && ((UnsupportedDrmException) throwable).reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        code = 1251;
                    } else if (throwable instanceof UnsupportedDrmException) {
                        code = 6151;
                    } else {
                        code = 6101;
                    }

                    PlayerError error = new PlayerError(
                            code, ErrorCodes.getMessage(code), details
                    );
                    // Sent through INVALIDATE_SESSIONS so the once-only check applies to start
                    // failures as well.
                    handler.obtainMessage(INVALIDATE_SESSIONS, error).sendToTarget();
                }
                return true;
            case REPORT_VIDEO_STARTED:
                if (stopped) {
                    return true;
                }
                // Once the video has started, later player errors take the REPORT_ERROR path
                // instead of the start-error path.
                errorReported = true;

                notifyVideoStarted();
                    // Annotation cues load only for offline, non-looping sessions that have an
                    // annotation code.
                    if (playbackInfo.drmParams.offline) {
                        if (playbackInfo.annotationCode != null && !playbackInfo.loop) {
                            try {
                                loadEncodedCues(playbackInfo.annotationCode);
                            } catch (JSONException | UnsupportedEncodingException e) {
                                AppLog.error(TAG, Log.getStackTraceString(e));
                            }
                        }
                    }

                return true;
            case REPORT_BUFFERING:
                try {
                    if (analyticsLogger != null) {
                        AnalyticsEvents.logBuffering(analyticsLogger, (msg.arg1 == 1));
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, Log.getStackTraceString(e));
                }
                return true;
            case REPORT_ERROR:
                if (stopped) {
                    return true;
                }
                notifyFatalError((PlayerError) msg.obj);
                return true;
            case REPORT_TRACK_LIST:
                try {
                    Pair<TrackInfo[], TrackInfo[]> pair = (Pair<TrackInfo[], TrackInfo[]>) msg.obj;
                    notifyTracksChanged(pair.first, pair.second);
                } catch (ClassCastException exception) {
                    AppLog.error(TAG, Log.getStackTraceString(exception));
                }
                return true;
            case STATE_CHANGED:
                notifyPlayerStateChanged(msg.arg1 != 0, msg.arg2);
                return true;
            case REPORT_VIDEO_ENDED:
                if (stopped) {
                    return true;
                }
                notifyVideoEnded();
                return true;
            case REPORT_PLAYBACK_SPEED:
                // Unboxes the Float posted by onPlaybackParametersChanged.
                notifyPlaybackSpeedChanged((Float) msg.obj);
                return true;
            case EXO_ERROR:
                AppLog.error(TAG, "exo error");
                // errors before the first ready state are reported as start errors
                if (!errorReported) {
                    handler.obtainMessage(INVALIDATE_SESSIONS, msg.obj).sendToTarget();
                } else {
                    handler.obtainMessage(REPORT_ERROR, msg.obj).sendToTarget();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void load(PlayRequest playRequest) {

    }

    protected abstract void onPlaybackInfoSet(SourceConfig playbackInfo);

    @Override
    public TrackInfo[] getCurrentTracks() {
        return getSelectedTracks();
    }

    @Override
    public boolean isCaptionUnselected() {
        return isNoCaptionSelected();
    }

    @Override
    public int getPlaybackState() {
        // Returns 1 (idle) before the player exists, and passes through states 2 to 4 unchanged.
        // Any other value also maps to 1.
        if (player == null) {
            return 1;
        }

        switch (player.getPlaybackState()) {
            case 3:
                return 3;
            case 2:
                return 2;
            case 4:
                return 4;
        }
        return 1;
    }


    @Override
    public void setResumeSeekListener(ResumeSeekListener listener) {
        resumeSeekListener = listener;
    }

    /**
     * The query argument is passed on as the language filter for captions.
     */
    @Override
    public void searchCaptions(String query, CaptionLoadListener listener) {
        // The caption's index among the text tracks selects the entry in subtitleSources. An index
        // past the end of that list calls neither callback.
        int selectedCaptionTrackIndex = getSelectedCaptionIndex();
        if (selectedCaptionTrackIndex < 0) {
            listener.onError(CaptionLoadListener.CaptionError.CAPTION_NOT_SELECTED);
            return;
        }


        if (selectedCaptionTrackIndex < subtitleSources.size()) {
            SubtitleTrack captionTrack = subtitleSources.get(selectedCaptionTrackIndex);
            String captionUrl = captionTrack.getUrl();
            loadSubtitlesAsync(subtitleCache, captionUrl, query, listener);
        }
    }

    void clearLocalCache() {
        SnManager.getInstance().clearSession(context);
    }

    @Override
    public long getCurrentTime() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void setCueListener(CueListener listener) {
        this.cueListener = listener;
    }

    @Override
    public ContentCatalog getContentCatalog() {
        return contentCatalog;
    }

    /**
     * Logs the seek in whole seconds, for example 90,500 ms as 90. When a player exists it seeks
     * and saves the position right away, so a seek persists without waiting for the saver.
     */
    @Override
    public void seekTo(long positionMs) {
        try {
            if (analyticsLogger != null) {
                AnalyticsEvents.logSeek(analyticsLogger, true, (int) positionMs / 1000);
            }
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }

        if (player != null) {
            player.seekTo(positionMs);

            try {
                storage.savePosition(playbackInfo.drmParams.playbackInfo == null ? playbackInfo.drmParams.mediaId : AppLog.decodeMediaId(playbackInfo.drmParams.playbackInfo), "" + player.getCurrentPosition());
                if (playbackInfo.drmParams.offline && !playbackInfo.loop) {
                    storage.setSessionEnded(playbackInfo.drmParams.mediaId, false);
                }
            } catch (UnsupportedEncodingException | JSONException exception) {
                AppLog.error(TAG, Log.getStackTraceString(exception));
            }
        }
    }

    @Override
    public void release() {
        // The flag is set before releasing, so an error with code 6121 raised during release is
        // dropped by onPlayerError.
        released = true;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            PlaybackParameters playbackParameters;
            // A speed of 0 or less falls back to PlaybackParameters.DEFAULT. Pitch is always 1.
            if (speed > 0) {
                playbackParameters = new PlaybackParameters(speed, 1f);
            } else {
                playbackParameters = PlaybackParameters.DEFAULT;
            }
            player.setPlaybackParameters(playbackParameters);
        }
    }

    void storeCacheEntry(String entrySignature) {
        SnManager.getInstance().reVerify(context, entrySignature);
    }

    /**
     * Order matters. Stats are built and sent while the counters still hold this session's values.
     * The offline ended flag is saved before playbackInfo is cleared. The player and the monitor
     * stop before the session fields reset for the next prepare.
     */
    @Override
    public void stop() {
        stopped = true;
        // This also logs a pause event through setPlayWhenReady.
        setPlayWhenReady(false);

        try {
            if (analyticsLogger != null) {
                PlaybackStatsListener sessionLog = this.playbackStatsListener;
                if (sessionLog != null) {
                    AnalyticsEvents.logPlaybackStats(analyticsLogger, sessionLog.getCombinedPlaybackStats());
                }
                AnalyticsEvents.logEvent(analyticsLogger, "stop");
                // Sent before the counters below are reset, so the final report covers the whole
                // session.
                analyticsLogger.sendStats(buildAnalyticsJson());
            }
        } catch (Exception exception) {
            AppLog.error(TAG, Log.getStackTraceString(exception));
        }

        if (playbackInfo != null && playbackInfo.drmParams.offline && !playbackInfo.loop) {
            saveContentState(playbackInfo.drmParams.mediaId);
        }

        if (player != null) {
            player.stop();
        }

        if (connectivityMonitor != null) {
            connectivityMonitor.stop();
        }

        // The position saver reads playbackInfo, so it is stopped before that is cleared. The
        // ticker starts again on the next session's first ready state.
        handler.removeCallbacks(positionSaver);
        handler.removeCallbacks(positionTicker);
        playbackInfo = null;
        contentId = null;
        title = null;
        description = null;
        durationMs = 0;
        selectedTrackInfo = null;
        subtitleSources.clear();
        // Resets the counters and flags so the next session's first ready state sets up coverage
        // and the started report again.
        lastSecond = 0;
        totalPlayed = 0;
        totalCovered = 0;
        coveredSeconds = new int[0];
        readyNotified = false;
        errorReported = false;
        lastVideoSize = null;
    }

    @Override
    public void setEventListener(TextOutput listener) {
        textOutput = listener;
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public Object getPlaybackStat(String statName) {
        return (getStat(statName));
    }

    @Override
    public TrackInfo[] getTracks() {
        return getAvailableTracks();
    }

    @Override
    public VdoPlayer.VideoSize getVideoSize() {
        return lastVideoSize;
    }

    @Override
    public void removeListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void setSelectedTracks(TrackInfo[] selections) {
        // Does nothing for null or empty input. Each selection is applied on its own, and
        // NullPointerExceptions are logged per entry.
        if (selections == null || selections.length == 0) {
            return;
        }

        for (TrackInfo info : selections) {
            try {
                applyTrackSelection(info);
            } catch (NullPointerException npe) {
                AppLog.error(TAG, Log.getStackTraceString(npe));
            }
        }
    }

    public long getBufferedPosition() {
        return player != null ? player.getBufferedPosition() : 0;
    }

    /**
     * Lists every track at support level 4 (handled) or 3 (exceeds capabilities), skipping
     * unlabelled text tracks and video tracks with no bitrate. Video tracks the device cannot
     * decode go into excludedTracks instead. It returns an empty array before the player or mapped
     * info exists.
     */
    private TrackInfo[] getAvailableTracks() {
        if (player == null || trackSelector == null) {
            return new TrackInfo[0];
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return new TrackInfo[0];
        }

        List<TrackInfo> trackList = new ArrayList<>();

        // A fresh set is built on every call, so excludedTracks reflects only the latest mapping.
        excludedTracks = new ArraySet<>();
        for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

            // The type comes from the renderer, not from the format's MIME type.
            int trackType = player.getRendererType(rendererIndex);

            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);

                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                     int trackSupport = trackInfo.getTrackSupport(rendererIndex,
                            groupIndex, trackIndex);

                    // Only tracks at support levels 4 and 3 are listed. Text tracks with a null label,
                    // and video tracks with a bitrate of 0 or less, are left out.
                    if (trackSupport == 4
                            || trackSupport == 3
                    ) {
                        AppLog.debug(TAG, "making track [" + rendererIndex + ", " +
                                groupIndex + ", " + trackIndex + "] (" + trackType + ")");
                        if (trackType == 3
                                && trackGroup.getFormat(trackIndex).label == null) {
                            continue;
                        }
                        if (trackType == 2 &&
                                trackGroup.getFormat(trackIndex).bitrate <= 0) {
                            continue;
                        }
                        TrackInfo info = AppLog.createTrack(
                                rendererIndex, groupIndex,
                                trackIndex, trackType, trackGroup.getFormat(trackIndex)
                        );
                        if (trackGroup.getFormat(trackIndex).sampleMimeType != null &&
                                trackGroup.getFormat(trackIndex).sampleMimeType.startsWith("video/")) {
                            if (!isSupportedVideoFormat(trackGroup.getFormat(trackIndex))) {
                                excludedTracks.add(info);
                                continue;
                            } else {
                                // Each supported video track sets the selector's maximum video
                                // bitrate to its own bitrate. The last such track in iteration
                                // order therefore decides the cap.
                                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(info.bitrate));
                            }
                        }
                        trackList.add(info);
                    }
                }
            }
        }

        return trackList.toArray(new TrackInfo[0]);
    }
}
