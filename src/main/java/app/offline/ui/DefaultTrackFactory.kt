package app.offline.ui

import kotlin.jvm.internal.Lambda

object DefaultTrackFactory : Lambda<DefaultTrack>(0), () -> DefaultTrack {
    /**
     * Every call returns a new DefaultTrack, never a shared one.
     */
    override fun invoke() = DefaultTrack()
}
