/*
 * Contract for a single-request player. A caller registers PlaybackEventListeners, calls load with
 * a PlayRequest, then drives playback through setPlayWhenReady, seekTo, setPlaybackSpeed and
 * setSelectedTracks. Each request is reported first through onLoading, then either onLoadError or
 * onLoaded. After onLoaded, progress, buffer, track and state events follow until onMediaEnded or
 * onError. release ends the player, while stop leaves it in place.
 */
package com.ralronia.aegis.player;

import app.captions.CaptionLoadListener;
import app.media.ContentInfo;
import app.media.TrackInfo;
import app.model.ContentCatalog;
import app.playback.PlayRequest;
import model.SpecError;
import resume.ResumeSeekListener;

/**
 * The public player: loads one PlayRequest at a time and reports to its PlaybackEventListeners.
 * Positions and durations are in milliseconds; states are the media3 Player.STATE_* values.
 */
public interface VdoPlayer {

    boolean isAvailable();

    TrackInfo[] getTracks();

    long getCurrentTime();

    long getDuration();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void retry();

    int getPlaybackState();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    void seekTo(long positionMs);

    void load(PlayRequest request);

    /** Media info of the loaded item, null until its metadata is parsed. */
    ContentInfo getCurrentMedia();

    /** Searches the selected caption file for the query. */
    void searchCaptions(String query, CaptionLoadListener listener);

    /** "totalPlayed" or "totalCovered", in seconds; null for other names. */
    Object getPlaybackStat(String statName);

    /** TrackInfo.NO_CAPTIONS and TrackInfo.NO_VIDEO select no captions and adaptive video. */
    void setSelectedTracks(TrackInfo[] tracks);

    void release();

    void stop();

    void addPlaybackEventListener(PlaybackEventListener listener);

    void removeListener(PlaybackEventListener listener);

    boolean isCaptionUnselected();

    TrackInfo[] getCurrentTracks();

    void setResumeSeekListener(ResumeSeekListener listener);

    ContentCatalog getContentCatalog();

    /** The last video size reported, null before the first. */
    VideoSize getVideoSize();

    /**
     * Every request-scoped callback carries the PlayRequest it concerns, so a listener can ignore
     * events from an earlier load.
     */
    interface PlaybackEventListener {
        /** A load starts preparing. */
        void onLoading(PlayRequest request);

        /** The load failed before playback started. */
        void onLoadError(PlayRequest request, SpecError error);

        /** The first ready state. */
        void onLoaded(PlayRequest request);

        /** A fatal error after playback started. */
        void onError(PlayRequest request, SpecError error);

        void onPlaybackSpeedChanged(float speed);

        void onBufferUpdate(long bufferedPositionMs);

        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onProgress(long positionMs);

        void onTracksChanged(TrackInfo[] available, TrackInfo[] selected);

        void onMediaEnded(PlayRequest request);
    }

    /**
     * Immutable snapshot of a reported video size; the sizes are in pixels before pixelRatio is
     * applied.
     */
    final class VideoSize {
        public final int width;
        public final int height;
        /** Pixel width / height ratio. */
        public final float pixelRatio;

        public VideoSize(int width, int height, float pixelRatio) {
            this.width = width;
            this.height = height;
            this.pixelRatio = pixelRatio;
        }

        /** Display width over height; below 1.0 the video is portrait. */
        public double getAspectRatio() {
            // The double divisor avoids integer division. Example: 1920x1080 at ratio 1.0 gives
            // about 1.778, and 1080x1920 gives 0.5625. A zero height yields Infinity, or NaN when
            // the numerator is also zero.
            return width * pixelRatio / (double) height;
        }
    }
}
