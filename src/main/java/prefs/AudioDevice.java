/*
 * Process-wide accessor for one private SharedPreferences file holding the remembered bitrate,
 * caption language and speed. Each call reopens the file through the given context, and nothing is
 * cached here. Writes use apply, so they reach disk asynchronously.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's remembered playback choices: video bitrate cap, caption language and speed.
 */
public final class AudioDevice {
    private static final AudioDevice INSTANCE = new AudioDevice();
    private static final String PREFS = "VdoZenPlayerSharedPreference";

    private AudioDevice() {
    }

    public static AudioDevice getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Bits per second. */
    public void saveBitrate(Context context, int bitrate) {
        prefs(context).edit().putInt("bitrate", bitrate).apply();
    }

    /** Bits per second, 0 when none is remembered. */
    public int getSavedBitrate(Context context) {
        return prefs(context).getInt("bitrate", 0);
    }

    public String getCaptionLanguage(Context context) {
        return prefs(context).getString("captionLanguage", null);
    }

    public double getPreferredSpeed(Context context) {
        // The speed is stored as a float and widened to double; 1.0 is returned when no speed was
        // saved.
        return prefs(context).getFloat("playbackSpeed", 1.0f);
    }
}
