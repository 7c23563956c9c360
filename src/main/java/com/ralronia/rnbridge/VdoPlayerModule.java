/*
 * Exposes a React Native module named VdoPlayer that answers playback-property requests from
 * JavaScript by forwarding them to a native player view. The constructor registers the module as a
 * listener on whichever view managers are non-null. The two onVideoPlayerViewInitialised overloads
 * store the latest view of each kind. getPlaybackPropertiesV2 then delegates to the stored plain
 * view when present, otherwise to the UI view.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VdoPlayerModule extends ReactContextBaseJavaModule
        implements ReactVdoPlayerViewManager.PlayerViewListener,
        ReactVdoPlayerUIViewManager.ViewInitialisedListener {
    private static final String TAG = "VdoPlayerModule";
    private VdoPlayerView vdoPlayerView;
    private VdoPlayerUIView vdoPlayerUIView;

    public VdoPlayerModule(
            ReactApplicationContext reactContext,
            ReactVdoPlayerViewManager reactVdoPlayerViewManager,
            ReactVdoPlayerUIViewManager reactVdoPlayerUIViewManager
    ) {
        super(reactContext);
        // A null manager is skipped, so the matching view field stays null unless set some other
        // way.
        if (reactVdoPlayerViewManager != null) {
            reactVdoPlayerViewManager.addListener(this);
        }
        if (reactVdoPlayerUIViewManager != null) {
            reactVdoPlayerUIViewManager.addListener(this);
        }
    }

    @Override
    public String getName() {
        return "VdoPlayer";
    }

    @ReactMethod
    public void getPlaybackPropertiesV2(Callback callback) {
        // Before either view has initialised, the callback is never invoked, so the JavaScript
        // caller receives no reply at all.
        if (vdoPlayerView == null && vdoPlayerUIView == null) {
            return;
        }

        // The plain player view takes precedence over the UI player view
        if (vdoPlayerView != null) {
            vdoPlayerView.getPlaybackProperties(callback);
        } else {
            vdoPlayerUIView.getPlaybackProperties(callback);
        }
    }

    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerUIView vdoPlayerUIViewInit) {
        // Each call overwrites the previous reference, so only the most recently initialised UI
        // view is queried.
        this.vdoPlayerUIView = vdoPlayerUIViewInit;
    }

    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerView vdoPlayerViewInit) {
        this.vdoPlayerView = vdoPlayerViewInit;
    }
}
