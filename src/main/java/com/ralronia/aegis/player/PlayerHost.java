/*
 * Callback through which a host delivers its ready VdoPlayer, flagged when resumed from saved
 * state, or the SpecError that prevented it.
 */
package com.ralronia.aegis.player;

import model.SpecError;

/**
 * Something that holds the player's surface and hands out its VdoPlayer.
 */
public interface PlayerHost {

    interface InitializationListener {
        void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerHost host, SpecError error);
    }
}
