/*
 * One shared function object that returns a new DefaultTrack on each call.
 */
package app.offline.ui

object DefaultTrackFactory : () -> DefaultTrack {
    override fun invoke() = DefaultTrack()
}
