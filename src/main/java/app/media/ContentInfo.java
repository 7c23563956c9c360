/*
 * Holds the immutable media info of one item, with value equality over all five fields. The type
 * code tells whether the item is a stream, an offline file or a download request, and the duration
 * is in ms.
 */
package app.media;

import java.util.Objects;

/**
 * Media info of one item. type: 1 stream, 2 offline file, 3 download request; duration in ms.
 */
public final class ContentInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    public final long duration;

    public ContentInfo(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentInfo)) return false;
        ContentInfo c = (ContentInfo) o;
        // Two infos are equal only when all five fields match; null strings compare equal to each
        // other.
        return type == c.type && duration == c.duration && Objects.equals(mediaId, c.mediaId)
                && Objects.equals(title, c.title) && Objects.equals(description, c.description);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal infos always have equal hashes.
        return Objects.hash(type, mediaId, title, description, duration);
    }
}
