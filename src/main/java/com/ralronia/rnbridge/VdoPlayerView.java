/*
 * Wraps the player in a React Native view. On first attachment it adds a fragment to the current
 * FragmentActivity inside an inflated container and asks that fragment for a player. When the
 * player arrives, the view registers for its events and loads any play request JS set earlier.
 * Player callbacks become direct events sent to JS under this view's id, and the modules' queries
 * are answered through callbacks on the main thread. The view measures and positions its container
 * itself, centring it vertically for a given aspect ratio. Subclasses replace the fragment, its
 * initialization and the load step.
 */
package com.ralronia.rnbridge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import app.media.TrackInfo;
import app.playback.PlayRequest;
import model.SpecError;

/**
 * RCTVdoPlayerView: the player without controls (VdoPlayerSupportFragment), hosted in the current
 * FragmentActivity once the view is attached. It loads the play request JS sets, sends the
 * player's events to JS as direct events and answers the modules' queries on the main thread.
 * VdoPlayerUIView hosts the fragment with the controls in the same way.
 */
public class VdoPlayerView extends ViewGroup
        implements PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener {

    protected final ThemedReactContext reactContext;
    /**
     * The inflated layout that holds the fragment. Its id is the container id passed to the
     * constructor, which the fragment transaction uses as the place to add the fragment.
     */
    private final View container;
    /**
     * Null until the first attachment and kept afterwards, so a view that is reattached does not
     * add a second fragment.
     */
    protected Fragment fragment;
    /**
     * Set by onInitializationSuccess and cleared by release; every query and setter checks it for
     * null before use.
     */
    protected VdoPlayer player;
    /**
     * The latest request JS set, kept so that onInitializationSuccess can load it if it arrived
     * before the player.
     */
    private PlayRequest request;
    /**
     * Copied into each request's autoplay flag when the request is loaded.
     */
    protected boolean playWhenReady = true;
    /** True until a fixed video quality is chosen through this view. */
    protected boolean adaptive = true;
    /**
     * Width divided by height of the video; zero or less lets the container take the view's full
     * height.
     */
    private float aspectRatio;

    public VdoPlayerView(ThemedReactContext context) {
        this(context, PlayerIds.playerViewId);
    }

    protected VdoPlayerView(ThemedReactContext context, int containerId) {
        super(context);
        reactContext = context;
        // Inflated with this view as parent, for its layout params, but not attached, so its id
        // can be set before addView.
        container = LayoutInflater.from(context).inflate(LayoutIds.layoutId, this, false);
        container.setId(containerId);
        addView(container);
    }

    protected Fragment createFragment() {
        return new VdoPlayerSupportFragment();
    }

    /** Asks the hosted fragment for its player; the answer comes to onInitialization*. */
    protected void initializeFragment() {
        ((VdoPlayerSupportFragment) fragment).initialize(this);
    }

    protected void loadRequest(PlayRequest playRequest) {
        ((VdoPlayerSupportFragment) fragment).prepareForLoad();
        // Runs only from setPlayRequest once a player exists; prepareForLoad must come before
        // load.
        player.load(playRequest);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first attachment creates the fragment; detaching and reattaching keeps the
        // existing one.
        if (fragment == null) {
            fragment = createFragment();
            ((FragmentActivity) reactContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), fragment).commitNowAllowingStateLoss();
            // The fragment was committed synchronously just above, so it is already added when it
            // is asked for a player here; the state-loss variant also lets the commit run after
            // the activity has saved its state.
            initializeFragment();
        }
    }

    /** The hosted fragment leaves the activity; the view is not used afterwards. */
    public void release() {
        if (player != null) {
            // Stops player callbacks from reaching this view, so a dropped view sends no more
            // events.
            player.removeListener(this);
            player = null;
        }
        // A fragment that was never added, or is already removed, is left alone.
        if (fragment != null && fragment.isAdded()) {
            fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void setPlayRequest(PlayRequest playRequest) {
        request = playRequest;
        if (player != null) {
            // Each load gets a copy of the request with autoplay set to the current playWhenReady,
            // and the stored request stays as JS set it. For example, setPlayWhenReady(false)
            // before the player exists makes the later load start paused.
            loadRequest(request.toBuilder().setAutoplay(playWhenReady).build());
        }
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // The container's height depends on the ratio, so the layout is redone.
        requestLayout();
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer initializedPlayer, boolean wasRestored) {
        player = initializedPlayer;
        // The listener is added before any request is loaded here, so events from that load are
        // forwarded to JS.
        player.addPlaybackEventListener(this);
        sendEvent("onInitializationSuccess", Arguments.createMap());
        // A request set before the player existed is loaded now; otherwise, the next
        // setPlayRequest loads it.
        if (request != null) {
            setPlayRequest(request);
        }
    }

    @Override
    public void onInitializationFailure(PlayerHost host, SpecError error) {
        sendEvent("onInitializationFailure", errorMap(error));
    }

    // player events, sent to JS under the listener method's name (PlayerEventNames)

    @Override
    public void onLoading(PlayRequest playRequest) {
        sendEvent("onLoading", Arguments.createMap());
    }

    @Override
    public void onLoadError(PlayRequest playRequest, SpecError error) {
        sendEvent("onLoadError", errorMap(error));
    }

    @Override
    public void onLoaded(PlayRequest playRequest) {
        sendEvent("onLoaded", Arguments.createMap());
    }

    @Override
    public void onError(PlayRequest playRequest, SpecError error) {
        sendEvent("onError", errorMap(error));
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        sendEvent("onPlaybackSpeedChanged", "playbackSpeed", speed);
    }

    @Override
    public void onBufferUpdate(long bufferedPositionMs) {
        sendEvent("onBufferUpdate", "bufferedTime", bufferedPositionMs);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("playWhenReady", playWhenReady);
        map.putInt("playbackState", state);
        sendEvent("onPlayerStateChanged", map);
    }

    @Override
    public void onProgress(long positionMs) {
        sendEvent("onProgress", "currentTime", positionMs);
    }

    @Override
    public void onTracksChanged(TrackInfo[] available, TrackInfo[] selected) {
        WritableMap map = Arguments.createMap();
        // Type 0 applies no filter, so both arrays list every track of every type.
        map.putArray("availableTracks", trackArray(available, 0));
        map.putArray("selectedTracks", trackArray(selected, 0));
        sendEvent("onTracksChanged", map);
    }

    @Override
    public void onMediaEnded(PlayRequest playRequest) {
        sendEvent("onMediaEnded", Arguments.createMap());
    }

    /**
     * The helper for one-value events always sends the number as a double; for example,
     * onProgress(12500) sends {currentTime: 12500.0}.
     */
    private void sendEvent(String eventName, String key, double value) {
        WritableMap map = Arguments.createMap();
        map.putDouble(key, value);
        sendEvent(eventName, map);
    }

    protected void sendEvent(String eventName, WritableMap data) {
        // The React tag from getId() addresses the event to this component instance; JS receives
        // it only under a direct event type the view manager exports.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, data);
    }

    // queries of the native modules: they call from their own thread, the answer comes on the main thread

    public void getCaptionLanguages(Callback callback) {
        // Runs on the main thread, so the player's track lists are read there. With no player, the
        // answer is an empty array, not null.
        UiThreadUtil.runOnUiThread(() -> callback.invoke(trackArray(tracks(false), C.TRACK_TYPE_TEXT)));
    }

    public void getVideoQualities(Callback callback) {
        UiThreadUtil.runOnUiThread(() -> callback.invoke(trackArray(tracks(false), C.TRACK_TYPE_VIDEO)));
    }

    public void getSelectedCaptionLanguage(Callback callback) {
        // The answer is null when no player exists or when no selected track has that type.
        UiThreadUtil.runOnUiThread(() -> callback.invoke(selectedTrack(C.TRACK_TYPE_TEXT)));
    }

    public void getSelectedVideoQuality(Callback callback) {
        UiThreadUtil.runOnUiThread(() -> callback.invoke(selectedTrack(C.TRACK_TYPE_VIDEO)));
    }

    public void getSelectedAudioQuality(Callback callback) {
        UiThreadUtil.runOnUiThread(() -> callback.invoke(selectedTrack(C.TRACK_TYPE_AUDIO)));
    }

    public void getDuration(Callback callback) {
        // The duration is sent as a double; 0 means no player yet.
        UiThreadUtil.runOnUiThread(() -> callback.invoke(player != null ? (double) player.getDuration() : 0d));
    }

    public void isAdaptive(Callback callback) {
        UiThreadUtil.runOnUiThread(() -> callback.invoke(adaptive));
    }

    public void getPlaybackProperties(Callback callback) {
        UiThreadUtil.runOnUiThread(() -> callback.invoke(playbackProperties()));
    }

    /** Position, duration, state, speed and the player's play statistics; null without a player. */
    protected WritableMap playbackProperties() {
        if (player == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("currentTime", player.getCurrentTime());
        map.putDouble("duration", player.getDuration());
        map.putBoolean("playWhenReady", player.getPlayWhenReady());
        map.putInt("playbackState", player.getPlaybackState());
        map.putDouble("playbackSpeed", player.getPlaybackSpeed());
        // A stat is added only when the player returns a Number; null or any other value leaves
        // its key out.
        for (String stat : new String[]{"totalPlayed", "totalCovered"}) {
            Object value = player.getPlaybackStat(stat);
            if (value instanceof Number) {
                map.putDouble(stat, ((Number) value).doubleValue());
            }
        }
        return map;
    }

    protected TrackInfo[] tracks(boolean selected) {
        if (player == null) {
            return new TrackInfo[0];
        }
        // Passing true gives the tracks in use and false gives all available tracks. The empty
        // array without a player spares callers a null check.
        return selected ? player.getCurrentTracks() : player.getTracks();
    }

    private WritableMap selectedTrack(int type) {
        for (TrackInfo track : tracks(true)) {
            if (track.type == type) {
                return trackMap(track);
            }
        }
        return null;
    }

    /** The tracks of one type (all for type 0) in the form setSelectedTrack reads back. */
    private static WritableArray trackArray(TrackInfo[] tracks, int type) {
        WritableArray array = Arguments.createArray();
        for (TrackInfo track : tracks) {
            // Type 0 means no filter; any other value keeps only tracks of that type.
            if (type == 0 || track.type == type) {
                array.pushMap(trackMap(track));
            }
        }
        return array;
    }

    private static WritableMap trackMap(TrackInfo track) {
        WritableMap map = Arguments.createMap();
        map.putInt("id", track.id);
        map.putInt("type", track.type);
        map.putString("language", track.language);
        map.putInt("bitrate", track.bitrate);
        map.putInt("width", track.width);
        map.putInt("height", track.height);
        map.putString("codec", track.codec);
        return map;
    }

    private static WritableMap errorMap(SpecError error) {
        WritableMap map = Arguments.createMap();
        map.putInt("errorCode", error.errorCode);
        map.putString("errorMsg", error.errorMsg);
        map.putInt("statusCode", error.statusCode);
        return map;
    }

    // React Native lays out only its own views: the hosted views are measured and laid out here

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posted rather than run at once, so the pass runs later, with the bounds the view has by
        // then; layout requests that reach this view, such as from the hosted fragment, resize the
        // container too.
        post(this::measureAndLayout);
    }

    private void measureAndLayout() {
        // Re-measures at exactly the size React Native already gave this view.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The height follows the aspect ratio without exceeding the view. For example, width 1200
        // at ratio 2 gives 600, but in a view only 500 high the min keeps 500.
        int childHeight = aspectRatio > 0 ? Math.min(height, Math.round(width / aspectRatio)) : height;
        container.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the container vertically; for example, a view 800 high with a 600 container
        // gives top0 = 100. Coordinates are relative to this view, so the container spans its full
        // width from 0.
        int top0 = (bottom - top - container.getMeasuredHeight()) / 2;
        container.layout(0, top0, right - left, top0 + container.getMeasuredHeight());
    }
}
