/*
 * Receives the result of a caption load: either the list of cues or one CaptionError value naming
 * why none came back.
 */
package app.captions;

import java.util.List;

/**
 * Result of a caption search: the matching captions or the reason none could be loaded.
 */
public interface CaptionLoadListener {
    void onCaptionsLoaded(List<? extends Caption> captions);

    void onError(CaptionError error);

    enum CaptionError {
        CAPTION_NOT_SELECTED,
        UNABLE_TO_PARSE_CAPTION_FILE,
        INVALID_FILE_URL,
        NETWORK_ERROR
    }
}
