/*
 * Extends the plain player view to host the fragment with player controls, and adds the props and
 * commands JS sends: track selection, resize mode, speed, seeking, fullscreen, back press and key
 * events. A setting that arrives before the fragment or player exists is kept in a field and
 * applied later: resize mode in initializeFragment, speed in onLoaded, and fullscreen on each
 * player state change. Fullscreen changes the fragment makes on its own come back through its
 * listener, update both fullscreen fields and reach JS as onFullscreenChange.
 */
package com.ralronia.rnbridge;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.media3.common.C;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import app.media.TrackInfo;
import app.playback.PlayRequest;

/**
 * RCTVdoPlayerUIView: the player with its controls (VdoPlayerUIFragment). The props act on the
 * fragment or its player; settings made before the player exists are applied once it does.
 */
public class VdoPlayerUIView extends VdoPlayerView {
    private static final int RESIZE_MODE_FIT = 0;
    private static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode = RESIZE_MODE_FIT;
    private float playbackSpeed = 1f;
    private boolean fullscreen;
    /**
     * The fullscreen state JS asked for. applyFullscreen acts only while this differs from
     * fullscreen, the state the fragment last reported.
     */
    private boolean fullscreenRequested;

    public VdoPlayerUIView(ThemedReactContext context) {
        super(context, PlayerIds.playerUiViewId);
    }

    @Override
    protected Fragment createFragment() {
        return new VdoPlayerUIFragment();
    }

    @Override
    protected void initializeFragment() {
        ui().setFullscreenListener(isFullscreen -> {
            // Both fields take the fragment's state, so a later applyFullscreen sees nothing
            // pending and does not undo a toggle the user made in the controls.
            fullscreen = isFullscreen;
            fullscreenRequested = isFullscreen;
            WritableMap map = Arguments.createMap();
            map.putBoolean("fullscreen", isFullscreen);
            sendEvent("onFullscreenChange", map);
            return true;
        });
        ui().setPlayerFragmentMode(resizeMode);
        // Registers this view for the player's initialization callbacks through the UI fragment,
        // in place of the base class's initialize call.
        ui().setPlayerInitListener(this);
    }

    @Override
    protected void loadRequest(PlayRequest playRequest) {
        // Unlike the base class, there is no prepareForLoad step; the request goes straight to the
        // player.
        player.load(playRequest);
    }

    private VdoPlayerUIFragment ui() {
        return (VdoPlayerUIFragment) fragment;
    }

    /** Sends the playback properties to JS as the onPlaybackProperties event. */
    public void getPlaybackProperties() {
        // With no player yet, playbackProperties returns null, so the event carries null data.
        sendEvent("onPlaybackProperties", playbackProperties());
    }

    public void disableCaptions() {
        if (player != null) {
            // Selecting the NO_CAPTIONS marker as the only track is how captions are switched off.
            player.setSelectedTracks(new TrackInfo[]{TrackInfo.NO_CAPTIONS});
        }
    }

    public void enableAdaptiveVideo() {
        if (player != null) {
            // The NO_VIDEO marker is selected to clear a fixed video quality. The adaptive flag
            // changes only when a player was there to take the selection.
            player.setSelectedTracks(new TrackInfo[]{TrackInfo.NO_VIDEO});
            adaptive = true;
        }
    }

    /** Selects the player's track with the map's "id" and "type", a map as the track queries answer. */
    public void setSelectedTrack(ReadableMap track) {
        if (track == null) {
            return;
        }
        // With no player, tracks(false) is empty, so the loop never reaches player. A JS map is
        // matched on both id and type; a map that matches no track selects nothing.
        for (TrackInfo info : tracks(false)) {
            if (info.id == track.getInt("id") && info.type == track.getInt("type")) {
                player.setSelectedTracks(new TrackInfo[]{info});
                // Choosing a video track fixes the quality, so isAdaptive answers false
                // afterwards.
                if (info.type == C.TRACK_TYPE_VIDEO) {
                    adaptive = false;
                }
            }
        }
    }

    /** "zoom" fills the view with the video; any other mode fits the whole video in it. */
    public void setResizeMode(String mode) {
        // For example, "zoom" gives RESIZE_MODE_ZOOM, while null, "fit" or any other string gives
        // RESIZE_MODE_FIT. The value is stored so that initializeFragment can apply it if the
        // fragment does not exist yet.
        resizeMode = "zoom".equals(mode) ? RESIZE_MODE_ZOOM : RESIZE_MODE_FIT;
        if (fragment != null) {
            ui().setPlayerFragmentMode(resizeMode);
        }
    }

    public void setPlaybackSpeed(float speed) {
        // Kept so that onLoaded can apply the speed again once a video is loaded.
        playbackSpeed = speed;
        if (fragment != null) {
            ui().setPlaybackSpeed(speed);
        }
    }

    public void seekTo(int positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /** Entering needs the video's size (the fragment locks the orientation to it): it waits for it. */
    public void setFullscreen(boolean fullscreen) {
        fullscreenRequested = fullscreen;
        applyFullscreen();
    }

    private void applyFullscreen() {
        // Before the fragment exists, or when the requested state already holds, nothing happens;
        // the request stays pending in fullscreenRequested.
        if (fragment == null || fullscreenRequested == fullscreen) {
            return;
        }
        if (!fullscreenRequested) {
            ui().exitFullscreen();
        } else if (player != null && player.getVideoSize() != null) {
            ui().enterFullscreen();
        }
    }

    public void onBackPressed() {
        if (fragment != null) {
            ui().handleBackPress();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Stored in the base class as well, so that a play request loaded later uses it as its
        // autoplay flag.
        this.playWhenReady = playWhenReady;
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /** The key goes to the activity as if pressed: media keys reach the fragment's media session. */
    public void setKeyDownEvent(KeyEvent event) {
        reactContext.getCurrentActivity().dispatchKeyEvent(event);
    }

    @Override
    public void onLoaded(PlayRequest playRequest) {
        // The onLoaded event reaches JS first; the stored speed is applied after it.
        super.onLoaded(playRequest);
        // a speed set before the player had a session is applied to the loaded video
        setPlaybackSpeed(playbackSpeed);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        super.onPlayerStateChanged(playWhenReady, state);
        // Each state change is a chance to finish a pending fullscreen entry, for example once the
        // video size is known after loading.
        applyFullscreen();
    }
}
