/*
 * Carries a DownloadSelections and an optional storage folder, set through its Builder, to the
 * code that enqueues and logs the download. AnalyticsLogger reads the selection's item media id
 * from it.
 */
package app.download2;

import offline.DownloadSelections;

/** One download to enqueue: the selected tracks and where the download is recorded. */
public class DownloadSelection {
    public final DownloadSelections selection;
    public final String storageDir;
    public final String accessKey;
    public final String displayTitle;
    public final String displayDescription;

    private DownloadSelection(Builder builder) {
        this.selection = builder.selection;
        this.storageDir = builder.storageDir;
        this.accessKey = null;
        this.displayTitle = null;
        this.displayDescription = null;
    }

    public static class Builder {
        private final DownloadSelections selection;
        private String storageDir;

        public Builder(DownloadSelections selection) {
            this.selection = selection;
        }

        public Builder setDownloadFolder(String folder) {
            // If this is never called, build produces a selection whose storageDir is null.
            this.storageDir = folder;
            return this;
        }

        public DownloadSelection build() {
            return new DownloadSelection(this);
        }
    }
}
