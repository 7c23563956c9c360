package app.model;

/**
 * Player feature settings of the metadata's player config. The empty catalog answers null and
 * false.
 */
public final class ContentCatalog {
    private final Settings settings;

    public ContentCatalog() {
        this(null, false, false);
    }

    public ContentCatalog(Boolean resumeEnabled, boolean rememberCaptionLanguage, boolean rememberBitrate) {
        settings = new Settings(new Features(resumeEnabled, rememberCaptionLanguage, rememberBitrate));
    }

    public Settings getSettings() {
        return settings;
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
