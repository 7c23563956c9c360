/*
 * Holds the fixed list of direct event names the player views send to JS, as one shared array in a
 * class that cannot be instantiated.
 */
package com.ralronia.rnbridge;

/** The direct events the player views send to JS: the player's listener calls and the views' own. */
public final class PlayerEventNames {
    public static final String[] eventNames = {
            "onInitializationSuccess", "onInitializationFailure", "onLoading", "onLoaded", "onLoadError",
            "onError", "onPlaybackSpeedChanged", "onBufferUpdate", "onPlayerStateChanged", "onProgress",
            "onTracksChanged", "onMediaEnded", "onPlaybackProperties", "onFullscreenChange"};

    private PlayerEventNames() {
    }
}
