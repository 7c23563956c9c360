/*
 * Registers a React Native module named TrackSelection that answers track, quality, duration and
 * adaptivity queries from JavaScript by forwarding them to a player view. Its constructor
 * subscribes to both view managers, and each keeps the latest view it reports. Every query prefers
 * the VdoPlayerView when one has been reported and otherwise uses the VdoPlayerUIView, passing the
 * JS callback through to that view.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TrackSelectionModule
        extends ReactContextBaseJavaModule
        implements ReactVdoPlayerViewManager.PlayerViewListener,
        ReactVdoPlayerUIViewManager.ViewInitialisedListener {

    private static final String TAG = "TrackSelectionModule";

    /**
     * Each field is set only by its manager's callback and never cleared here, so it keeps the
     * last view reported.
     */
    private VdoPlayerView vdoPlayerView;
    private VdoPlayerUIView vdoPlayerUIView;

    public TrackSelectionModule(
            ReactApplicationContext reactContext,
            ReactVdoPlayerViewManager vdoPlayerViewManager,
            ReactVdoPlayerUIViewManager vdoPlayerUIViewManager) {
        super(reactContext);

        // A null manager is skipped, so its field stays null and queries fall back to the other
        // view.
        if (vdoPlayerViewManager != null) vdoPlayerViewManager.addListener(this);
        if (vdoPlayerUIViewManager != null) vdoPlayerUIViewManager.addListener(this);
    }

    @Override
    public String getName() {
        return "TrackSelection";
    }

    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerView playerViewInstance) {
        this.vdoPlayerView = playerViewInstance;
    }

    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerUIView videoPlayerUIView) {
        this.vdoPlayerUIView = videoPlayerUIView;
    }

    @ReactMethod
    public void getCaptionLanguages(Callback promise) {
        // With no view reported yet the method returns without invoking the callback, so the JS
        // side gets no reply.
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        // When both views have been reported, the VdoPlayerView is used.
        if (vdoPlayerView != null) {
            vdoPlayerView.getCaptionLanguages(promise);
        } else {
            vdoPlayerUIView.getCaptionLanguages(promise);
        }
    }

    @ReactMethod
    public void getVideoQualities(Callback promise) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.getVideoQualities(promise);
        } else {
            vdoPlayerUIView.getVideoQualities(promise);
        }
    }

    @ReactMethod
    public void getSelectedCaptionLanguage(Callback promise) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.getSelectedCaptionLanguage(promise);
        } else {
            vdoPlayerUIView.getSelectedCaptionLanguage(promise);
        }
    }

    @ReactMethod
    public void getSelectedVideoQuality(Callback promise) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.getSelectedVideoQuality(promise);
        } else {
            vdoPlayerUIView.getSelectedVideoQuality(promise);
        }
    }

    @ReactMethod
    public void getSelectedAudioQuality(Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.getSelectedAudioQuality(callback);
        } else {
            vdoPlayerUIView.getSelectedAudioQuality(callback);
        }
    }

    @ReactMethod
    public void getDuration(Callback promise) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.getDuration(promise);
        } else {
            vdoPlayerUIView.getDuration(promise);
        }
    }

    @ReactMethod
    public void isAdaptive(Callback promise) {
        if (vdoPlayerView == null && vdoPlayerUIView == null) return;
        if (vdoPlayerView != null) {
            vdoPlayerView.isAdaptive(promise);
        } else {
            vdoPlayerUIView.isAdaptive(promise);
        }
    }

}
