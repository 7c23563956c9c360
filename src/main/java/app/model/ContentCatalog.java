/*
 * Holds the resume, caption-language and bitrate flags, reached through
 * getSettings().getFeatures(), next to the player config the control overlay reads. All values are
 * fixed at construction. The no-argument form passes a null resume flag, both remember flags
 * false, and a MediaQueueData built from null.
 */
package app.model;

import model.MediaQueueData;

/**
 * Player feature settings of the metadata's player config, and that config itself (chapters,
 * controls, menu) for the control view. The empty catalog answers null, false and empty lists.
 */
public final class ContentCatalog {
    /**
     * Settings only wraps Features, so the flags have no shortcut getter here.
     */
    private final Settings settings;
    private final MediaQueueData playerConfig;

    public ContentCatalog() {
        this(null, false, false, new MediaQueueData(null));
    }

    /**
     * resumeEnabled is boxed so that null stays distinct from false. Callers must check it before
     * unboxing.
     */
    public ContentCatalog(Boolean resumeEnabled, boolean rememberCaptionLanguage, boolean rememberBitrate,
                          MediaQueueData playerConfig) {
        settings = new Settings(new Features(resumeEnabled, rememberCaptionLanguage, rememberBitrate));
        this.playerConfig = playerConfig;
    }

    public Settings getSettings() {
        return settings;
    }

    public MediaQueueData getPlayerConfig() {
        return playerConfig;
    }

    public static final class Settings {
        private final Features features;

        Settings(Features features) {
            this.features = features;
        }

        public Features getFeatures() {
            return features;
        }
    }

    public static final class Features {
        /**
         * Null when the catalog was built without a resume setting, as the empty catalog is.
         */
        private final Boolean resumeEnabled;
        private final boolean rememberCaptionLanguage;
        private final boolean rememberBitrate;

        Features(Boolean resumeEnabled, boolean rememberCaptionLanguage, boolean rememberBitrate) {
            this.resumeEnabled = resumeEnabled;
            this.rememberCaptionLanguage = rememberCaptionLanguage;
            this.rememberBitrate = rememberBitrate;
        }

        public Boolean getResumeEnabled() {
            return resumeEnabled;
        }

        public boolean rememberCaptionLanguage() {
            return rememberCaptionLanguage;
        }

        public boolean rememberBitrate() {
            return rememberBitrate;
        }
    }
}
