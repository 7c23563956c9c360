/*
 * Registers this bridge's native modules and view managers with React Native. Both factory methods
 * lazily create the same two view-manager instances and cache them in fields, so whichever method
 * runs first creates them and the other reuses them. The track-selection and player modules
 * receive those cached managers so they can listen for the views those managers produce.
 * createNativeModules builds four fresh module instances on every call.
 */
package com.ralronia.rnbridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class VdoReactPackage implements ReactPackage {
    // Shared between modules and view managers so modules can listen to the views
    private ReactVdoPlayerViewManager viewManager;
    private ReactVdoPlayerUIViewManager uiViewManager;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        if (viewManager == null) {
            viewManager = new ReactVdoPlayerViewManager();
        }
        if (uiViewManager == null) {
            uiViewManager = new ReactVdoPlayerUIViewManager();
        }

        return Arrays.<NativeModule>asList(
                new RalroniaRnBridgeModule(reactContext),
                new VdoDownloadModule(reactContext),
                new TrackSelectionModule(reactContext, viewManager, uiViewManager),
                new VdoPlayerModule(reactContext, viewManager, uiViewManager)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        if (viewManager == null) {
            viewManager = new ReactVdoPlayerViewManager();
        }
        if (uiViewManager == null) {
            uiViewManager = new ReactVdoPlayerUIViewManager();
        }

        // Returning the cached instances rather than new ones keeps these managers identical to
        // the ones the modules registered with.
        return Arrays.<ViewManager>asList(uiViewManager, viewManager);
    }
}
