/*
 * Carries the state one player session hands to the next: the request to reload, and where and how
 * to resume it. All fields are final and set once; the tracks array is kept as the reference
 * passed in.
 */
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
    public final String captionLanguage;
    public final TrackInfo[] tracks;
    public final float playbackSpeed;
    public final boolean playWhenReady;

    public MediaExtras(PlayRequest request, long startPosition, String captionLanguage, TrackInfo[] tracks,
                       float playbackSpeed, boolean playWhenReady) {
        this.request = request;
        this.startPosition = startPosition;
        this.captionLanguage = captionLanguage;
        this.tracks = tracks;
        this.playbackSpeed = playbackSpeed;
        this.playWhenReady = playWhenReady;
    }
}
