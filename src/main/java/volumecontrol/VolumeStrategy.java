/*
 * Implementations report value and max together, so a listener can rescale even when the maximum
 * differs between sources.
 */
package volumecontrol;

/**
 * One source of volume for a seek bar: reports its level while started and takes new levels.
 */
public interface VolumeStrategy {
    void start();

    void stop();

    void setVolume(int value);

    interface Listener {
        void onVolumeChanged(int value, int max);
    }
}
