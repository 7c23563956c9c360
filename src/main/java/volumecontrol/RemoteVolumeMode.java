/*
 * Adapts a cast session's volume to VolumeStrategy on a 0 to 100 scale. start adds a cast listener
 * and reports the current level at once; stop removes the listener. Failures to read or set the
 * receiver volume are logged, not thrown.
 */
package volumecontrol;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;

import java.io.IOException;

import app.util.AppLog;

/**
 * The volume of a cast session (0.0 to 1.0 on the receiver), shown as 0 to MAX. While started,
 * every volume change the receiver reports is passed on.
 */
public class RemoteVolumeMode implements VolumeStrategy {
    private static final String TAG = "RemoteVolumeMode";
    static final int MAX = 100;

    private final CastSession session;
    private final VolumeStrategy.Listener listener;
    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            report();
        }
    };

    public RemoteVolumeMode(CastSession session, VolumeStrategy.Listener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void start() {
        session.addCastListener(castListener);
        report();
    }

    @Override
    public void stop() {
        session.removeCastListener(castListener);
    }

    @Override
    public void setVolume(int value) {
        try {
            // Example: a seek bar value of 37 sends 0.37 to the receiver.
            session.setVolume((double) value / MAX);
        } catch (IOException | IllegalStateException e) {
            AppLog.warn(TAG, Log.getStackTraceString(e));
        }
    }

    private void report() {
        try {
            // Example: a receiver volume of 0.456 gives round(45.6) = 46, reported with a maximum
            // of 100.
            listener.onVolumeChanged((int) Math.round(session.getVolume() * MAX), MAX);
        } catch (IllegalStateException e) {
            // the session is not connected (any more)
            AppLog.warn(TAG, e.getMessage());
        }
    }
}
