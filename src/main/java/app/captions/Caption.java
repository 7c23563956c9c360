/*
 * Holds one immutable caption cue, a start time in milliseconds and its text, as handed to caption
 * load listeners.
 */
package app.captions;

/**
 * One caption cue: its start in ms and its text.
 */
public final class Caption {
    private final long startTime;
    private final String text;

    public Caption(long startTime, String text) {
        this.startTime = startTime;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getStartTime() {
        return startTime;
    }
}
