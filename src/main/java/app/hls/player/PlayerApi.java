/*
 * Declares the player contract used by the HLS player: SourceConfig gathers everything prepare
 * needs for one item, including DRM parameters, restore position, captions, download bundle and
 * play flags, and TimeRange holds a start and end in milliseconds. Listener interfaces deliver
 * text output, cues and video size changes, and release and destroy end the player's life.
 */
package app.hls.player;

import com.ralronia.aegis.player.VdoPlayer;

import app.drm.DrmSession;
import app.secure.SnResponse;
import androidx.media3.exoplayer.offline.Download;
import cues.Cue;
import androidx.media3.exoplayer.text.TextOutput;
import app.media.TrackInfo;
import app.playback.PlayRequest;

public interface PlayerApi extends VdoPlayer {
    /**
     * Immutable after construction; every field is set once in the constructor and read by the
     * player.
     */
    class SourceConfig {
        public final PlayRequest drmParams;
        public final String sourceTitle;
        public final SnResponse keyRequestInfo;
        public final int restorePosition;
        public final String captionLanguage;
        public final TrackInfo[] tracks;
        /**
         * Handed to the player as its analytics sink; may be null, which the meta reporting allows
         * for.
         */
        public final DrmSession metadataSink;
        public final String annotationCode;
        public final String language;
        /**
         * Null for streamed playback; when set, the player passes its storage location to the
         * content catalog.
         */
        public final Download bundle;
        /** Whether to autoplay */
        public final boolean autoPlay;
        /** Whether to play the source in loop */
        public final boolean loop;

        public final float playbackRate;

        /** Whether to play as soon as the player is ready. */
        public final boolean playWhenReady;

        public SourceConfig(PlayRequest drmParams, String sourceTitle, SnResponse keyRequestInfo, int restorePosition, String captionLanguage, TrackInfo[] tracks, DrmSession metadataSink, String annotationCode, String language, Download bundle, boolean autoPlay, boolean loop, float playbackRate, boolean playWhenReady) {
            this.drmParams = drmParams;
            this.sourceTitle = sourceTitle;
            this.keyRequestInfo = keyRequestInfo;
            this.restorePosition = restorePosition;
            this.captionLanguage = captionLanguage;
            this.tracks = tracks;
            this.metadataSink = metadataSink;
            this.annotationCode = annotationCode;
            this.language = language;
            this.bundle = bundle;
            this.autoPlay = autoPlay;
            this.loop = loop;
            this.playbackRate = playbackRate;
            this.playWhenReady = playWhenReady;
        }
    }

    /**
     * The no-argument form gives an empty range from 0 to 0.
     */
    class TimeRange {
        public final long startMs;
        public final long endMs;

        public TimeRange() {
            startMs = 0; endMs = 0;
        }

        public TimeRange(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    void setEventListener(TextOutput listener);

    //callback for video size changed interface
    interface VideoSizeListener {
        /**
         * The pixel ratio lets the caller size the view for non-square pixels.
         */
        void onVideoSizeChanged(int width, int height, float pixelRatio);
    }
    interface CueListener {
        /**
         * Receives cues parsed from the meta annotations, posted on the player's handler thread.
         */
        void onCues(Cue[] cues);
    }
    void setCueListener(CueListener cueListener);

    void prepare(SourceConfig config);

    void setVideoSizeListener(VideoSizeListener videoSizeListener);

    void release();

    void destroy();
}
