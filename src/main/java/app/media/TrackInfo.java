/*
 * An immutable value for one track the player offers, compared field by field so tracks read from
 * the player at different times match. The two sentinel instances are meant to be recognised by
 * reference instead.
 */
package app.media;

import java.io.Serializable;
import java.util.Objects;

/**
 * One selectable track. The id packs renderer, group and track index (see AppLog.createTrack);
 * type is 1 audio, 2 video, 3 text.
 */
public final class TrackInfo implements Serializable {
    /** Selection sentinel: turn captions off. Compared by identity. */
    public static final TrackInfo NO_CAPTIONS = new TrackInfo(-1, 3, 0, null, null, 0, 0);
    /** Selection sentinel: turn video off. Compared by identity. */
    public static final TrackInfo NO_VIDEO = new TrackInfo(-1, 2, 0, null, null, 0, 0);

    public final int id;
    public final int type;
    public final int bitrate;
    public final String language;
    public final String codec;
    public final int height;
    public final int width;

    public TrackInfo(int id, int type, int bitrate, String language, String codec, int height, int width) {
        this.id = id;
        this.type = type;
        this.bitrate = bitrate;
        this.language = language;
        this.codec = codec;
        this.height = height;
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        // Every field is compared, so a track built with the same seven values as a sentinel is
        // equal to it; only == tells the sentinel apart.
        if (this == o) return true;
        if (!(o instanceof TrackInfo)) return false;
        TrackInfo t = (TrackInfo) o;
        return id == t.id && type == t.type && bitrate == t.bitrate && height == t.height
                && width == t.width && Objects.equals(language, t.language) && Objects.equals(codec, t.codec);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal tracks land in the same hash
        // bucket.
        return Objects.hash(id, type, bitrate, language, codec, height, width);
    }
}
