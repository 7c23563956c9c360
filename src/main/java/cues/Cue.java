/*
 * Holds one immutable annotation: its text plus line and position fractions. Because NaN never
 * equals itself, test for "unspecified" with Float.isNaN, not ==.
 */
package cues;

/**
 * One in-stream annotation: its text and, as fractions of the view (0..1), its line and position;
 * NaN where the annotation gives none.
 */
public final class Cue {
    public final String text;
    public final float line;
    public final float position;

    public Cue(String text, float line, float position) {
        this.text = text;
        this.line = line;
        this.position = position;
    }
}
