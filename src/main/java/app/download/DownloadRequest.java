/*
 * Immutable value object describing one download: content id, manifest and license locations,
 * token parameters, file names, an engine ContentInfo and the selected track ids. RequestFactory
 * builds it from a DlServiceSpec, and LicenseDownloadStep reads the manifest URL, license URL and
 * token parameters from it. equals and hashCode cover all thirteen fields, so two requests match
 * only when every value agrees.
 */
package app.download;

import app.media.ContentInfo;

import java.util.Arrays;

public final class DownloadRequest {
    public final String contentId;
    public final String type;
    public final String metadata;
    public final String manifestUrl;
    public final String licenseUrl;
    public final String licenseTokenParams;
    public final String playbackPosition;
    public final String location;
    public final String positionFileName;
    public final String manifestFileName;
    public final String originalFileName;
    /**
     * The array is stored as passed, not copied, and equality compares its contents in order.
     */
    public final int[] trackIds;
    public final ContentInfo engineRequest;

    public DownloadRequest(String contentId, String type, String metadata, String manifestUrl, String licenseUrl,
                           String licenseTokenParams, String playbackPosition, String location, String positionFileName,
                           String manifestFileName, String originalFileName, ContentInfo engineRequest, int[] trackIds) {
        this.contentId = contentId;
        this.type = type;
        this.metadata = metadata;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.licenseTokenParams = licenseTokenParams;
        this.playbackPosition = playbackPosition;
        this.location = location;
        this.positionFileName = positionFileName;
        this.manifestFileName = manifestFileName;
        this.originalFileName = originalFileName;
        this.engineRequest = engineRequest;
        this.trackIds = trackIds;
    }

    /**
     * contentId and type are dereferenced without a null check, so they must be non-null before
     * equals or hashCode is called. Every other field may be null, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRequest request = (DownloadRequest) o;

        if (!contentId.equals(request.contentId)) return false;
        if (!type.equals(request.type)) return false;
        if (metadata != null ? !metadata.equals(request.metadata) : request.metadata != null)
            return false;
        if (manifestUrl != null ? !manifestUrl.equals(request.manifestUrl) : request.manifestUrl != null)
            return false;
        if (licenseUrl != null ? !licenseUrl.equals(request.licenseUrl) : request.licenseUrl != null)
            return false;
        if (licenseTokenParams != null ? !licenseTokenParams.equals(request.licenseTokenParams) : request.licenseTokenParams != null)
            return false;
        if (playbackPosition != null ? !playbackPosition.equals(request.playbackPosition) : request.playbackPosition != null)
            return false;
        if (location != null ? !location.equals(request.location) : request.location != null)
            return false;
        if (positionFileName != null ? !positionFileName.equals(request.positionFileName) : request.positionFileName != null)
            return false;
        if (manifestFileName != null ? !manifestFileName.equals(request.manifestFileName) : request.manifestFileName != null)
            return false;
        if (originalFileName != null ? !originalFileName.equals(request.originalFileName) : request.originalFileName != null)
            return false;
        if (engineRequest != null ? !engineRequest.equals(request.engineRequest) : request.engineRequest != null)
            return false;
        // Arrays.equals treats two null arrays as equal and compares element by element, so {1, 2}
        // and {2, 1} differ.
        return Arrays.equals(trackIds, request.trackIds);

    }

    /**
     * Uses the same fields as equals, combined with the 31 multiplier and 0 for null, so equal
     * requests always share a hash; trackIds hashes by content through Arrays.hashCode.
     */
    @Override
    public int hashCode() {
        int result = contentId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (manifestUrl != null ? manifestUrl.hashCode() : 0);
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + (licenseTokenParams != null ? licenseTokenParams.hashCode() : 0);
        result = 31 * result + (playbackPosition != null ? playbackPosition.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (positionFileName != null ? positionFileName.hashCode() : 0);
        result = 31 * result + (manifestFileName != null ? manifestFileName.hashCode() : 0);
        result = 31 * result + (originalFileName != null ? originalFileName.hashCode() : 0);
        result = 31 * result + (engineRequest != null ? engineRequest.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(trackIds);
        return result;
    }
}
