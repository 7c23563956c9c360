/*
 * Track holder built from null and 0 whose label reads "Default".
 */
package app.offline.ui

class DefaultTrack : PlayerTrackControls.TrackHolder(null, 0) {
    override fun toString(): String {
        return "Default"
    }
}
