/*
 * Holds an extracted track array; EMPTY is a shared zero-length instance.
 */
package app.download;

import app.media.TrackInfo;

public final class TrackSet {
    public final TrackInfo[] tracks;

    public static final TrackSet EMPTY = new TrackSet(new TrackInfo[0]);

    TrackSet(TrackInfo[] info) {
        tracks = info;
    }
}
