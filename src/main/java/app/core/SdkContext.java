package app.core;

import android.content.Context;

/** Holds the application context of the SDK. */
public final class SdkContext {
    private static Context appContext;

    private SdkContext() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
