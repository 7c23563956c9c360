/*
 * Process-wide holder of one CronetEngine: get records the application context of the first caller
 * and returns the holder, so calls chain as get(context).getEngine().
 */
package net;

import android.content.Context;

import org.chromium.net.CronetEngine;

/**
 * Hands out the one CronetEngine of the process, built on first use from the application
 * context by Cronet's own provider lookup.
 */
public final class HttpEngineProvider {
    public static final HttpEngineProvider INSTANCE = new HttpEngineProvider();

    private Context appContext;
    private CronetEngine engine;

    private HttpEngineProvider() {
    }

    public synchronized HttpEngineProvider get(Context context) {
        if (appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
        return this;
    }

    public synchronized CronetEngine getEngine() {
        if (engine == null) {
            // get must have run before this, since the builder takes the stored context; later
            // calls reuse this engine.
            engine = new CronetEngine.Builder(appContext).build();
        }
        return engine;
    }
}
