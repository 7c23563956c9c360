/*
 * The callback receives the position, in milliseconds, from which playback may resume.
 */
package resume;

/**
 * Lets the host ask the user whether to resume; playback is held until it decides.
 */
public interface ResumeSeekListener {
    void onResumeAvailable(int positionMs);
}
