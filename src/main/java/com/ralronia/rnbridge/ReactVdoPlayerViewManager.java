/*
 * Creates the player views without controls for React Native and hands each new view to every
 * registered listener. It releases a view when React drops it. The embedInfo prop and the event
 * constants are handled by the UI view manager's code. A listener added after a view was made is
 * not told about that view.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * View manager for RCTVdoPlayerView, the player without controls. Like the UI view manager, it
 * tells every registered listener about each view it creates.
 */
public class ReactVdoPlayerViewManager extends ViewGroupManager<VdoPlayerView> {

    /**
     * A copy-on-write set registers a listener once, however often it is added, and
     * createViewInstance iterates over a snapshot, so adding a listener during notification cannot
     * disturb the loop.
     */
    private final CopyOnWriteArraySet<PlayerViewListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(PlayerViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getName() {
        return "RCTVdoPlayerView";
    }

    @Override
    public VdoPlayerView createViewInstance(ThemedReactContext context) {
        VdoPlayerView view = new VdoPlayerView(context);
        for (PlayerViewListener listener : listeners) {
            listener.onVideoPlayerViewInitialised(view);
        }
        return view;
    }

    @Override
    public void onDropViewInstance(VdoPlayerView view) {
        // Detaches the view from its player and removes its fragment; React does not reuse a
        // dropped view.
        view.release();
    }

    /** The same direct events as the UI view (the view class sends them). */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // A new UI manager is created on each call only to read its constants.
        return new ReactVdoPlayerUIViewManager().getExportedCustomDirectEventTypeConstants();
    }

    /** The play request is built as for the UI view. */
    @ReactProp(name = "embedInfo")
    public void setEmbedInfo(VdoPlayerView view, ReadableMap embedInfo) {
        ReactVdoPlayerUIViewManager.setEmbedInfo(view, embedInfo);
    }

    public interface PlayerViewListener {
        void onVideoPlayerViewInitialised(VdoPlayerView vdoPlayerView);
    }
}
