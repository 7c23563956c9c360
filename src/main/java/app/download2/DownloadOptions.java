/*
 * Groups everything a download of one video needs, as final public fields set once in the
 * constructor. That covers the id, media info, available tracks, licence parameters and spec text,
 * the manifest, licence, poster and scrub URLs, and the caption tracks.
 */
package app.download2;

import app.media.ContentInfo;
import app.media.TrackInfo;
import app.model.SubtitleTrack;

import java.util.List;

/**
 * The download choices for one video: its tracks, media info, the spec and URLs the download and
 * its licence need, and the poster, scrub and caption files saved with it.
 */
public class DownloadOptions {
    public final String mediaId;
    public final ContentInfo mediaInfo;
    /**
     * Stored as passed: neither this array nor the captions list is copied, so later changes by
     * the caller show here.
     */
    public final TrackInfo[] tracks;
    /** licence token parameters, JSON text {"otp", "playbackInfo"} */
    public final String metadata;
    /** the metadata spec JSON text */
    public final String playbackParams;
    public final String manifestUrl;
    public final String licenseUrl;
    public final String posterUrl;
    public final String scrubUrl;
    public final List<SubtitleTrack> captions;

    public DownloadOptions(String mediaId, ContentInfo mediaInfo, TrackInfo[] tracks, String metadata,
                           String playbackParams, String manifestUrl, String licenseUrl, String posterUrl,
                           String scrubUrl, List<SubtitleTrack> captions) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.tracks = tracks;
        this.metadata = metadata;
        this.playbackParams = playbackParams;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.posterUrl = posterUrl;
        this.scrubUrl = scrubUrl;
        this.captions = captions;
    }
}
