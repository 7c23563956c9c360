package media;

import app.media.TrackInfo;
import app.playback.PlayRequest;

/**
 * State saved from a running session so that a new player resumes it: position, caption language
 * ("none" = captions off), tracks, speed and play-when-ready.
 */
public final class MediaExtras {
    public final PlayRequest request;
    public final long startPosition;
    public final String annotationCode;
    public final TrackInfo[] tracks;
    public final float playbackSpeed;
    public final boolean muted;

    public MediaExtras(PlayRequest request, long startPosition, String annotationCode, TrackInfo[] tracks,
                       float playbackSpeed, boolean muted) {
        this.request = request;
        this.startPosition = startPosition;
        this.annotationCode = annotationCode;
        this.tracks = tracks;
        this.playbackSpeed = playbackSpeed;
        this.muted = muted;
    }
}
