/*
 * Holds one chapter of the player config: its start, as whole seconds in text form, and its title.
 * It is Serializable, so chapters can be passed around as serialized values.
 */
package app.media;

import java.io.Serializable;

/**
 * One chapter of the player config; the start is whole seconds as text.
 */
public final class Chapter implements Serializable {
    /**
     * Kept as text; callers must parse it to get the number of seconds.
     */
    private final String startTime;
    private final String title;

    public Chapter(String startTime, String title) {
        this.startTime = startTime;
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }
}
