/*
 * Callback pair signalling that a cast session has connected or ended.
 */
package casting;

/**
 * Hears when a cast session connects and when it ends.
 */
public interface CastSessionListener {
    void onCastConnected();

    void onCastDisconnected();
}
