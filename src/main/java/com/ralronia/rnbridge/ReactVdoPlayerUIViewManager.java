/*
 * Exposes a native player view to React Native under the name RCTVdoPlayerUIView, turning each
 * prop set from JavaScript into a call on the view. Each created view is stored as the latest
 * instance and passed to every registered ViewInitialisedListener, so a listener added after a
 * view is created never hears about that view. Several int props carry no data: their setters
 * ignore the value and only run an action on the view. The embedInfo prop is parsed into one
 * PlayRequest, with offline and online playback reading different keys.
 */
package com.ralronia.rnbridge;

import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.uimanager.annotations.ReactProp;

import com.facebook.react.common.MapBuilder;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import app.playback.PlayRequest;

public class ReactVdoPlayerUIViewManager extends ViewGroupManager<VdoPlayerUIView> {

    private static final String REACT_CLASS = "RCTVdoPlayerUIView";
    private static final String TAG = "RctVdoPlayerUIViewMngr";

    /**
     * Holds only the most recently created view; creating another overwrites it, and dropping a
     * view does not clear it.
     */
    private VdoPlayerUIView playerView;
    /**
     * Copy-on-write set: adding a listener twice keeps one entry, and listeners can be added while
     * createViewInstance iterates without a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<ViewInitialisedListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(ViewInitialisedListener onPlayerViewInitialised) {
        listeners.add(onPlayerViewInitialised);
    }

    @Override
    public VdoPlayerUIView createViewInstance(ThemedReactContext context) {
        playerView = new VdoPlayerUIView(context);
        Log.d(TAG, "created " + playerView.toString());
        // Listeners run synchronously here, before the new view is returned to React.
        for (ViewInitialisedListener listener : listeners) {
            listener.onVideoPlayerViewInitialised(playerView);
        }
        return playerView;
    }

    @Override
    public void onDropViewInstance(VdoPlayerUIView view) {
        Log.d(TAG, "dropped " + view.toString());
        // Calls release on the dropped view itself, not on the stored playerView, which may
        // already point at a newer instance.
        view.release();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // Each name becomes a direct event whose JS handler prop has the same name, so an event
        // named onX is received through an onX prop.
        for (String eventName : PlayerEventNames.eventNames) {
            builder.put(eventName, MapBuilder.of("registrationName", eventName));
        }
        return builder.build();
    }

    @ReactProp(name = "aspectRatio")
    public void setAspectRatio(VdoPlayerUIView view, float aspectRatio) {
        view.setAspectRatio(aspectRatio);
    }

    @ReactProp(name = "playbackProperties")
    public void getPlaybackProperties(VdoPlayerUIView view, int trigger) {
        view.getPlaybackProperties();
    }

    @ReactProp(name = "disableCaptions")
    public void disableCaptions(VdoPlayerUIView view, int trigger) {
        // Same pattern: the value is ignored and changing it runs disableCaptions once.
        view.disableCaptions();
    }

    @ReactProp(name = "adaptiveVideo")
    public void enableAdaptiveVideo(VdoPlayerUIView view, int trigger) {
        view.enableAdaptiveVideo();
    }

    @ReactProp(name = "captionLanguage")
    public void setCaptionLanguage(VdoPlayerUIView view, ReadableMap captionLanguage) {
        // Caption language and video quality both go through setSelectedTrack, which receives the
        // JS map unchanged.
        view.setSelectedTrack(captionLanguage);
    }

    @ReactProp(name = "videoQuality")
    public void setVideoQuality(VdoPlayerUIView view, ReadableMap videoQuality) {
        view.setSelectedTrack(videoQuality);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(
            VdoPlayerUIView view, String mode
    ) {
        view.setResizeMode(mode);
    }

    /**
     * When the prop is removed, React passes the default 1.0f, restoring normal speed.
     */
    @ReactProp(name = "playbackSpeed", defaultFloat = 1.0f)
    public void setPlaybackSpeed(VdoPlayerUIView view, float speed) {
        view.setPlaybackSpeed(speed);
    }

    @ReactProp(name = "seek")
    public void setSeek(VdoPlayerUIView view, int seekTo) {
        view.seekTo(seekTo);
    }

    @ReactProp(name = "fullscreen", defaultBoolean = false)
    public void setFullscreen(VdoPlayerUIView view, boolean fullscreen) {
        view.setFullscreen(fullscreen);
    }

    @ReactProp(name = "backpressCalled")
    public void setBackpressCalled(VdoPlayerUIView view, int value) {
        // The int is ignored; each new value runs onBackPressed once.
        view.onBackPressed();
    }

    /**
     * Removing the prop passes the default true, so playback starts when ready unless JS sets
     * false.
     */
    @ReactProp(name = "playWhenReady", defaultBoolean = true)
    public void setPlayWhenReady(VdoPlayerUIView view, boolean playWhenReady) {
        view.setPlayWhenReady(playWhenReady);
    }

    @ReactProp(name = "keyDownEvent")
    public void setKeyDownEvent(VdoPlayerUIView view, ReadableMap keyEvent) {
        // A null map, as when the prop is cleared, sends no key. Otherwise the map must hold both
        // "action" and "code"; they become the KeyEvent's action and key code.
        if (keyEvent == null) {
            return;
        }
        view.setKeyDownEvent(
                new KeyEvent(
                        keyEvent.getInt("action"),
                        keyEvent.getInt("code")
                )
        );
    }

    /**
     * A null map does nothing; otherwise exactly one PlayRequest is built and handed to the view.
     */
    @ReactProp(name = "embedInfo")
    public static void setEmbedInfo(VdoPlayerView view, ReadableMap embedInfo) {
        if (embedInfo != null) {
            // Missing boolean keys default to false, except allowAdbDebugging, which defaults to
            // true when the key is absent.
            boolean playOffline = embedInfo.hasKey("offline")
                    && embedInfo.getBoolean("offline");
            boolean enableAutoResume = embedInfo.hasKey("enableAutoResume")
                    && embedInfo.getBoolean("enableAutoResume");
            String preferredCaptionsLanguage = embedInfo.hasKey("preferredCaptionsLanguage")
                    ? embedInfo.getString("preferredCaptionsLanguage")
                    : null;
            String safetyNetApiKey = embedInfo.hasKey("safetyNetApiKey")
                    ? embedInfo.getString("safetyNetApiKey")
                    : null;
            boolean allowAdbDebugging = !embedInfo.hasKey("allowAdbDebugging")
                    || embedInfo.getBoolean("allowAdbDebugging");

            PlayRequest.Builder playRequestBuilder = new PlayRequest.Builder();
            if (enableAutoResume) playRequestBuilder.enableAutoResume();
            if (safetyNetApiKey != null) playRequestBuilder.setSafetyNetApiKey(safetyNetApiKey);
            if (preferredCaptionsLanguage != null) {
                playRequestBuilder.setPreferredCaptionsLanguage(preferredCaptionsLanguage);
            }
            // Offline playback reads only mediaId plus the shared settings; otp, playbackInfo,
            // bitrate limits, buffering, tracks and player id are read only in the online branch.
            if (playOffline) {
                final String videoId = embedInfo.hasKey("mediaId")
                        ? embedInfo.getString("mediaId") : null;
                playRequestBuilder
                        .setMediaId(videoId)
                        .setAllowAdbDebugging(allowAdbDebugging);
            } else {
                final String otp = embedInfo.hasKey("otp")
                        ? embedInfo.getString("otp") : null;
                final String playbackInfo = embedInfo.hasKey("playbackInfo")
                        ? embedInfo.getString("playbackInfo") : null;
                final boolean forceLowestBitrate =
                        embedInfo.hasKey("forceLowestBitrate")
                                && embedInfo.getBoolean("forceLowestBitrate");
                final boolean forceHighestBitrate =
                        embedInfo.hasKey("forceHighestSupportedBitrate")
                                && embedInfo.getBoolean("forceHighestSupportedBitrate");
                // A missing maxVideoBitrateKbps becomes Integer.MAX_VALUE, and the online branch
                // always passes it to the builder.
                final int maxVideoBitrateKbps = embedInfo.hasKey("maxVideoBitrateKbps")
                        ? embedInfo.getInt("maxVideoBitrateKbps")
                        : Integer.MAX_VALUE;
                final int bufferingGoalMs = embedInfo.hasKey("bufferingGoalMs")
                        ? embedInfo.getInt("bufferingGoalMs")
                        : 0;
                final String[] tracks = ReadableMapHelper.getTracks(embedInfo);

                // "customPlayerId" takes precedence over "playerConfig"
                String customPlayerId = embedInfo.hasKey("customPlayerId")
                        ? embedInfo.getString("customPlayerId")
                        : embedInfo.hasKey("playerConfig")
                        ? embedInfo.getString("playerConfig")
                        : null;

                playRequestBuilder
                        .setOtp(otp).setPlaybackInfo(playbackInfo).setAllowAdbDebugging(allowAdbDebugging)
                        .setForceLowestBitrate(forceLowestBitrate).setForceHighestSupportedBitrate(forceHighestBitrate)
                        .setMaxVideoBitrateKbps(maxVideoBitrateKbps);
                // A goal of 0 or less, including the missing-key default of 0, leaves the
                // builder's own buffering goal untouched.
                if (bufferingGoalMs > 0) playRequestBuilder.setBufferingGoalMs(bufferingGoalMs);
                // Tracks and player id are set only when present, so a null from either lookup
                // keeps the builder's defaults.
                if (tracks != null) playRequestBuilder.setTracks(tracks);
                if (customPlayerId != null) playRequestBuilder.setCustomPlayerId(customPlayerId);
            }
            view.setPlayRequest(playRequestBuilder.build());
        }
    }

    /**
     * Called from createViewInstance with each new view, before it is returned to React.
     */
    public interface ViewInitialisedListener {
        void onVideoPlayerViewInitialised(VdoPlayerUIView videoPlayerUIView);
    }

}
