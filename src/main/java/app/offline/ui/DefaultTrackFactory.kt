package app.offline.ui

import wk.a_2
import xk.l_2

object DefaultTrackFactory : l_2<DefaultTrack>(0), a_2<DefaultTrack> {
    /**
     * Every call returns a new DefaultTrack, never a shared one.
     */
    override fun e() = DefaultTrack()
}
