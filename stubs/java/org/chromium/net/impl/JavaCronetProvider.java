/*
 * Its builders keep no options, and each build() returns a new JvmCronetEngine.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.Date;
import java.util.Set;

import stubs.JvmCronetEngine;

/**
 * Stand-in for Cronet's Java fallback provider, on the test class path only. Cronet's own lookup
 * ({@code CronetProvider.getAllProviders}) loads a provider of this class name by reflection, so
 * {@code new CronetEngine.Builder(ctx).build()} gives a {@link JvmCronetEngine} on the JVM. The
 * device build has no such class and keeps real Cronet.
 */
public final class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        // This is a fixed string, where Cronet's provider reports the version of the library it
        // belongs to.
        return "113.5672.61";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** The builder options mean nothing to HttpURLConnection; they are accepted and dropped. */
    private static final class Builder extends ICronetEngineBuilder {
        @Override
        public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains,
                Date expiration) {
            return this;
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String path) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            // This is fixed text, where Cronet builds the default user agent from the app and its
            // own version.
            return "JVM stand-in";
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new JvmCronetEngine();
        }
    }
}
