/*
 * Holds the captions of one parsed file; the list is stored and returned exactly as given, so the
 * caller and every reader share it.
 */
package captions;

import app.captions.Caption;

import java.util.List;

/**
 * The cues of one parsed caption file, in file order.
 */
public final class CaptionFile {
    private final List<Caption> captions;

    public CaptionFile(List<Caption> captions) {
        this.captions = captions;
    }

    public List<Caption> getCaptions() {
        return captions;
    }
}
