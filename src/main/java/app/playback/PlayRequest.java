/*
 * Holds the settings of one playback as public final fields, copied at build() from a mutable
 * Builder. build() fills the media id of an online request by decoding playbackInfo, while
 * setMediaId switches the builder to offline. Each request keeps its own clone of the builder it
 * came from. toBuilder hands out further clones of it, so a caller can change and rebuild them
 * without affecting the request or any other copy.
 */
package app.playback;

import app.util.AppLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Immutable request to play one video: online (access token and playbackInfo) or offline (media
 * id of a stored download). Built with {@link Builder}.
 */
public final class PlayRequest {
    /**
     * True only when setMediaId was called on the builder; no setter turns it back off.
     */
    public final boolean offline;
    public final String mediaId;
    public final String playbackInfo;
    public final String accessToken;
    public final String playerId;
    public final String configKey;
    public final String snMode;
    public final boolean skipSession;
    public final String clientData;
    public final String[] preferredFormats;
    public final boolean autoPlay;
    public final int initialPosition;
    public final boolean resumeEnabled;
    public final String preferredLanguage;
    public final int maxBitrateKbps;
    public final boolean videoSelectionFlag;
    public final boolean bitrateSelectionFlag;
    public final int maxBufferMs;
    public final int startTimeSec;
    public final int endTimeSec;
    public final boolean skipMonitor;
    public final String downloadFolder;
    /**
     * Snapshot of the builder at build time, including the media id build() derived; toBuilder
     * clones it again, so callers never hold this instance.
     */
    private final Builder source;

    private PlayRequest(Builder b) {
        // Cloned before any field is read, because b stays the caller's builder and may be changed
        // and built again, which must not alter this request.
        source = b.copy();
        // no setters for these: default player config, analytics on, no clipping, default folder
        configKey = null;
        skipSession = false;
        clientData = null;
        startTimeSec = 0;
        endTimeSec = 0;
        downloadFolder = null;
        offline = b.offline;
        mediaId = b.mediaId;
        playbackInfo = b.playbackInfo;
        accessToken = b.accessToken;
        playerId = b.playerId;
        snMode = b.snMode;
        preferredFormats = b.preferredFormats;
        autoPlay = b.autoPlay;
        initialPosition = b.initialPosition;
        resumeEnabled = b.resumeEnabled;
        preferredLanguage = b.preferredLanguage;
        maxBitrateKbps = b.maxBitrateKbps;
        videoSelectionFlag = b.videoSelectionFlag;
        bitrateSelectionFlag = b.bitrateSelectionFlag;
        maxBufferMs = b.maxBufferMs;
        skipMonitor = b.skipMonitor;
    }

    /**
     * Online request with every other setting at the builder defaults; the media id still comes
     * from playbackInfo inside build().
     */
    public static PlayRequest create(String accessToken, String playbackInfo) {
        return new Builder().setOtp(accessToken).setPlaybackInfo(playbackInfo).build();
    }

    /**
     * The returned builder already carries the decoded media id; calling setMediaId on it makes
     * the rebuilt request offline.
     */
    public Builder toBuilder() {
        return source.copy();
    }

    public static final class Builder implements Cloneable {
        private boolean offline;
        private String mediaId;
        private String playbackInfo;
        private String accessToken;
        private String playerId;
        private String snMode;
        private String[] preferredFormats;
        /**
         * Defaults to true, so a request starts playing once loaded unless setAutoplay(false) is
         * called.
         */
        private boolean autoPlay = true;
        // below 0: no explicit start, the stored position may be offered
        private int initialPosition = -1;
        private boolean resumeEnabled;
        private String preferredLanguage;
        /**
         * Integer.MAX_VALUE means no cap on video bitrate until setMaxVideoBitrateKbps lowers it.
         */
        private int maxBitrateKbps = Integer.MAX_VALUE;
        private boolean videoSelectionFlag;
        private boolean bitrateSelectionFlag;
        private int maxBufferMs;
        private boolean skipMonitor;

        public Builder() {
        }

        private Builder copy() {
            try {
                // Builder implements Cloneable, so Object.clone always succeeds and the catch only
                // satisfies the checked exception; the clone copies each field.
                return (Builder) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        public Builder enableAutoResume() {
            resumeEnabled = true;
            return this;
        }

        public Builder setSafetyNetApiKey(String apiKey) {
            // The key is kept as snMode; AppLog.canSkipSn treats a null or empty value as meaning
            // no attestation is needed.
            snMode = apiKey;
            return this;
        }

        public Builder setPreferredCaptionsLanguage(String language) {
            preferredLanguage = language;
            return this;
        }

        /** Selects offline playback of the download stored under this id. */
        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            offline = true;
            return this;
        }

        /** Allowing ADB debugging skips the connectivity monitor. */
        public Builder setAllowAdbDebugging(boolean allow) {
            skipMonitor = allow;
            return this;
        }

        public Builder setOtp(String otp) {
            // The otp is stored as accessToken, which AppLog.buildToken and the cast customData
            // send under "otp".
            accessToken = otp;
            return this;
        }

        public Builder setPlaybackInfo(String playbackInfo) {
            this.playbackInfo = playbackInfo;
            return this;
        }

        public Builder setForceLowestBitrate(boolean force) {
            videoSelectionFlag = force;
            return this;
        }

        public Builder setForceHighestSupportedBitrate(boolean force) {
            bitrateSelectionFlag = force;
            return this;
        }

        public Builder setMaxVideoBitrateKbps(int kbps) {
            maxBitrateKbps = kbps;
            return this;
        }

        public Builder setBufferingGoalMs(int ms) {
            maxBufferMs = ms;
            return this;
        }

        /** Preferred formats in order, values "dash" and "hlse". */
        public Builder setTracks(String[] formats) {
            preferredFormats = formats;
            return this;
        }

        public Builder setCustomPlayerId(String playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder setResumeTime(int ms) {
            // Milliseconds; a negative value keeps the no-explicit-start meaning, and CastPlayer
            // clamps it to 0 when loading on a receiver.
            initialPosition = ms;
            return this;
        }

        public Builder setAutoplay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * An online request gets the video id of its playbackInfo as media id; an unreadable
         * playbackInfo leaves it unset (the load then fails on the playbackInfo).
         */
        public PlayRequest build() {
            // Offline builders keep the id given to setMediaId; an online builder without
            // playbackInfo keeps whatever mediaId already holds.
            if (!offline && playbackInfo != null) {
                try {
                    // Example: playbackInfo that is the Base64 of {"videoId":"abc"} gives mediaId
                    // "abc". The value is written into this builder, so the request's builder
                    // snapshot carries it too.
                    mediaId = AppLog.decodeMediaId(playbackInfo);
                } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
                    mediaId = null;
                }
            }
            return new PlayRequest(this);
        }
    }
}
