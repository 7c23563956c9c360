/*
 * Implements Cronet's request API over HttpURLConnection: the builder collects method, headers and
 * upload, and each Request runs start and every read as one task on the caller's executor, ending
 * in a callback or in onFailed.
 */
package stubs;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * Stand-in for native Cronet's CronetEngine, which ships only Android native libraries: the same
 * API over java.net.HttpURLConnection, for the JVM. Only the members that media3's
 * CronetDataSource and the licence fetcher call do work; each request step runs on the caller's
 * executor and ends in its callback, as Cronet's do. HttpURLConnection follows redirects itself.
 */
public final class JvmCronetEngine extends ExperimentalCronetEngine {

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback,
            Executor executor) {
        return new RequestBuilder(url, callback, executor);
    }

    @Override
    public String getVersionString() {
        return "JVM stand-in";
    }

    /**
     * Does nothing, while Cronet's shutdown stops the engine and throws if requests are still
     * running.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url,
            BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException();
    }

    private static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        final String url;
        final UrlRequest.Callback callback;
        final Executor executor;
        final List<String[]> headers = new ArrayList<>();
        String method = "GET";
        UploadDataProvider upload;

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public RequestBuilder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public RequestBuilder addHeader(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        /**
         * Ignored, as are setPriority and allowDirectExecutor below; Cronet applies each.
         */
        @Override
        public RequestBuilder disableCache() {
            return this;
        }

        @Override
        public RequestBuilder setPriority(int priority) {
            return this;
        }

        /**
         * The executor is ignored: the provider is read on the request's executor inside start,
         * not on this one as in Cronet.
         */
        @Override
        public RequestBuilder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            upload = provider;
            return this;
        }

        @Override
        public RequestBuilder allowDirectExecutor() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new Request(this);
        }
    }

    private static final class Request extends ExperimentalUrlRequest {
        private final RequestBuilder spec;
        private volatile HttpURLConnection connection;
        private InputStream body;
        private Info info;
        private volatile boolean done;

        Request(RequestBuilder spec) {
            this.spec = spec;
        }

        @Override
        public void start() {
            step(() -> {
                connection = (HttpURLConnection) new URL(spec.url).openConnection();
                connection.setRequestMethod(spec.method);
                for (String[] header : spec.headers) {
                    connection.addRequestProperty(header[0], header[1]);
                }
                if (spec.upload != null) {
                    // media3's upload provider fills the whole buffer in one read
                    ByteBuffer data = ByteBuffer.allocate((int) spec.upload.getLength());
                    spec.upload.read(new Sink(), data);
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(data.array(), 0, data.position());
                }
                info = new Info(connection);
                body = info.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                spec.callback.onResponseStarted(this, info);
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            step(() -> {
                byte[] bytes = new byte[buffer.remaining()];
                int n = body == null ? -1 : body.read(bytes);
                if (n < 0) {
                    done = true;
                    if (body != null) {
                        body.close();
                    }
                    spec.callback.onSucceeded(this, info);
                } else {
                    buffer.put(bytes, 0, n);
                    spec.callback.onReadCompleted(this, info, buffer);
                }
            });
        }

        @Override
        public void followRedirect() {
            // never asked: onRedirectReceived is not called, HttpURLConnection follows redirects
        }

        /**
         * Unlike Cronet, no onCanceled callback follows; a step already queued only finds done set
         * and returns.
         */
        @Override
        public void cancel() {
            done = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public boolean isDone() {
            return done;
        }

        /**
         * Cronet reports the request's actual stage; this gives only READING_RESPONSE until done,
         * then INVALID.
         */
        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            listener.onStatus(done ? UrlRequest.Status.INVALID : UrlRequest.Status.READING_RESPONSE);
        }

        /** Runs one step on the caller's executor; a failure ends the request in onFailed. */
        private void step(Step step) {
            spec.executor.execute(() -> {
                if (done) {
                    return;
                }
                try {
                    step.run();
                } catch (Exception e) {
                    done = true;
                    spec.callback.onFailed(this, info, new Failure(e));
                }
            });
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private static final class Info extends UrlResponseInfo {
        final String url;
        final int status;
        final String statusText;
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Info(HttpURLConnection connection) throws IOException {
            status = connection.getResponseCode();
            statusText = connection.getResponseMessage();
            url = connection.getURL().toString();
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null) { // the status line
                    headers.put(name, values);
                }
            });
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Cronet lists every URL a redirect passed through; here only the final one.
         */
        @Override
        public List<String> getUrlChain() {
            return Collections.singletonList(url);
        }

        @Override
        public int getHttpStatusCode() {
            return status;
        }

        @Override
        public String getHttpStatusText() {
            return statusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            List<Map.Entry<String, String>> list = new ArrayList<>();
            headers.forEach((name, values) -> values.forEach(
                    value -> list.add(new AbstractMap.SimpleImmutableEntry<>(name, value))));
            return list;
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return headers;
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return null;
        }

        /**
         * Fixed at 0, where Cronet counts the bytes received.
         */
        @Override
        public long getReceivedByteCount() {
            return 0;
        }
    }

    private static final class Failure extends NetworkException {
        private final boolean unresolved;

        Failure(Exception cause) {
            super(cause.toString(), cause);
            unresolved = cause instanceof UnknownHostException;
        }

        @Override
        public int getErrorCode() {
            return unresolved ? ERROR_HOSTNAME_NOT_RESOLVED : ERROR_OTHER;
        }

        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return false;
        }
    }

    /** The upload provider reports to it; the read is synchronous, so nothing is awaited. */
    private static final class Sink extends UploadDataSink {
        @Override
        public void onReadSucceeded(boolean finalChunk) {
        }

        /**
         * Ignored, where Cronet would end the request in onFailed.
         */
        @Override
        public void onReadError(Exception exception) {
        }

        @Override
        public void onRewindSucceeded() {
        }

        @Override
        public void onRewindError(Exception exception) {
        }
    }
}
