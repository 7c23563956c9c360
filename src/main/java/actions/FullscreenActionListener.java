/*
 * Declares the single callback a host implements to react to fullscreen changes, returning a
 * boolean to the caller.
 */
package actions;

/**
 * Told when the player enters (true) or leaves (false) fullscreen.
 */
public interface FullscreenActionListener {
    boolean onFullscreenAction(boolean fullscreen);
}
