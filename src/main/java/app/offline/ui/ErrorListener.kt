/*
 * Player listener that only prints the stack trace of each playback error.
 */
package app.offline.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ErrorListener : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        error.printStackTrace()
    }

}
