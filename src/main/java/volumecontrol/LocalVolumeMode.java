/*
 * Adapts the device's music stream to VolumeStrategy. start registers an observer on all system
 * settings, whose callbacks run on the main looper, and reports the current level at once; stop
 * unregisters it. Each report reads the level fresh from AudioManager rather than from the change
 * notice.
 */
package volumecontrol;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * The device's media (STREAM_MUSIC) volume. While started, every change of the system volume
 * settings is reported with the stream's current level and maximum.
 */
public class LocalVolumeMode implements VolumeStrategy {
    private final Context context;
    private final AudioManager audioManager;
    private final VolumeStrategy.Listener listener;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            report();
        }
    };

    public LocalVolumeMode(Context context, VolumeStrategy.Listener listener) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @Override
    public void start() {
        // Descendants are included, so any system setting change triggers a report, not only
        // volume ones; the listener may see the same level repeatedly.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        report();
    }

    @Override
    public void stop() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void setVolume(int value) {
        // The value is on the stream's own scale from 0 to the reported maximum; flags 0 shows no
        // system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    private void report() {
        listener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
}
