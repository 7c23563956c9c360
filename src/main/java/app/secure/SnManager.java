/*
 * Stores one string under a fixed key in the app's private shared preferences, through a single
 * shared instance. Both methods write with apply, so the change reaches storage asynchronously.
 */
package app.secure;

import android.content.Context;

/**
 * Keeps the re-verification string of the last licence answer, which the next licence request
 * sends back ("href").
 */
public final class SnManager {
    private static final SnManager INSTANCE = new SnManager();
    private static final String PREFS = "VdoZenPlayerSharedPreference";
    private static final String KEY = "href";

    private SnManager() {
    }

    public static SnManager getInstance() {
        return INSTANCE;
    }

    public void clearSession(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    public void reVerify(Context context, String reVerifyString) {
        // Overwrites any earlier value; after clearSession the next request finds no value stored.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, reVerifyString).apply();
    }
}
