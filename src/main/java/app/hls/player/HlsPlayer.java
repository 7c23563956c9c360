/*
 * Plays an HLS stream whose playlist URL is not known up front: when playback info is set it loads
 * subtitle tracks and a content catalog, installs a cookie handler, then on a private network
 * thread fetches a Base64 JSON meta record for the item. A successful fetch sets the target URL,
 * title, duration and cues and stores the server's cookies; any failure is mapped to a numbered
 * PlayerError. Both outcomes reach the base player through its handler as messages, and
 * createMediaSource later builds the HLS source, merged with any WebVTT subtitles, from the
 * fetched URL. Playback exceptions are mapped to error codes by source, renderer or unexpected
 * cause.
 */
package app.hls.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.ExoPlaybackException;
import app.drm.DrmSession;
import app.hls.ErrorCodes;
import app.hls.LicenseMetadata;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import app.util.AppLog;
import cues.Cue;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import app.model.ContentCatalog;
import app.media.ContentInfo;
import app.model.SubtitleTrack;
import app.download2.DownloadPaths;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;

public final class HlsPlayer extends VdoBasePlayer {
    /**
     * Shared by every instance; installed as the process-wide default only when no other handler
     * is already set.
     */
    private static final CookieManager COOKIE_MANAGER = new CookieManager();

    static {
        // Accepts cookies only from the server that sent them, so the meta server's cookies go
        // back to the same host on later requests.
        COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private String targetUrl;
    private String decodedMeta;

    /**
     * Started in the constructor and quit in release. Blocking HTTP calls run here rather than on
     * the caller's thread.
     */
    private final HandlerThread networkThread = new HandlerThread("StreamHls:NetworkThread");
    /**
     * Runs on networkThread's looper, so posted work executes off the caller's thread in post
     * order.
     */
    private final Handler networkHandler;

    public HlsPlayer(Context context, SurfaceView surfaceView, DrmSession analyticsLogger) {
        super(context, surfaceView, analyticsLogger);
        // The thread must be started before its looper is taken, or getLooper would have no looper
        // to return.
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    @Override
    protected void onBeforePlayback() {
    }

    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }
    /**
     * Copies Set-Cookie headers into the default cookie store so later requests carry them; it
     * relies on installCookieHandler having already run. Only the first cookie parsed from each
     * header value is kept, and each is stored without a URI.
     */
    private void storeCookies(Map<String, List<String>> headers) {
        if (headers == null) return;
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<String> cookiesHeader = headers.get("Set-Cookie");
        if (cookiesHeader == null) return;
        for (String cookie : cookiesHeader) {
            HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
            cookieManager.getCookieStore().add(null, httpCookie);
        }
    }
    /**
     * Cues are dropped when no listener is set.
     */
    private void deliverCues(Cue[] cues) {
        if(cueListener != null) {
            cueListener.onCues(cues);
        }
    }

    /**
     * Runs on the network thread. On success requestMeta sends its own message, hence the early
     * return; only exceptions reach the code below, which posts what=1 with a PlayerError.
     * Connection errors map to 5124, and bad JSON, bad Base64 or a non-numeric duration
     * (NumberFormatException is an IllegalArgumentException) map to 3100.
     */
    private void handleMetaResult(final PlayerApi.SourceConfig sourceConfig) {
        final Message message;
        try {
            requestMeta(sourceConfig.drmParams.playbackInfo);
            return;
        } catch (IOException e) {
            // failed to connect to backend
            AppLog.error("StreamHls", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorCodes.getMessage(5124);
            ErrorInfo errorInfo = new ErrorInfo("IOException", -1, null, e.getMessage());
            message = handler.obtainMessage(1, new PlayerError(5124, errorMessage, errorInfo));
        } catch (JSONException | IllegalArgumentException e) {
            // failed to parse meta response (bad JSON or bad Base64)
            AppLog.error("StreamHls", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorCodes.getMessage(3100);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            message = handler.obtainMessage(1, new PlayerError(3100, errorMessage, errorInfo));
        }
        message.sendToTarget();
    }

    // returns message string from base64-encoded json, if available; otherwise null
    private static String extractErrorMessage(String json) {
        String message = null;
        try {
            String decodedJson = new String(Base64.decode(json, Base64.DEFAULT));
            JSONObject jsonError = new JSONObject(decodedJson);
            message = jsonError.getString("message");
        } catch (Exception ignored) {
        }
        return message;
    }

    private void requestMeta(String meta) throws IOException, JSONException {
        final String serverUrl = "https://hls-meta.example/a/?p=hls&o=";
        String url = serverUrl + meta;
        URL metaUrl = new URL(url);
        // Opened with the platform URLConnection, which uses the cookie handler installed before
        // this runs.
        HttpURLConnection con = (HttpURLConnection) metaUrl.openConnection();
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        AppLog.info("StreamHls", "response code = " + responseCode);
        final Message message;
        if(responseCode == 200) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // The whole body is one Base64 string that decodes to the JSON meta record, and the
            // decoded text is kept for reporting.
            String decoded_response_string = (new String(Base64.decode(response.toString(), Base64.DEFAULT)));
            AppLog.info("response_decoded", decoded_response_string);
            decodedMeta = decoded_response_string;
            JSONObject jb = new JSONObject(decodedMeta);
            String targetUrl = jb.getString("url");
            AppLog.info("targetUrl", targetUrl);
            this.targetUrl = targetUrl;
            contentId = jb.getString("id");
            title = jb.getString("title");
            description = jb.has("description") ? jb.getString("description") : "NA";
            // Duration arrives as a string in seconds and is stored in milliseconds, for example
            // "125" becomes 125000.
            int duration = Integer.parseInt(jb.getString("duration")) * 1000;
            durationMs = duration;
            selectedTrackInfo = new ContentInfo(1, contentId, title, description, duration);
            // Annotation and reporting failures are only logged, so a bad optional field does not
            // stop playback.
            try {
                if(jb.has("annotations")) {
                    parseAnnotations(jb.getString("annotations"));
                }
            } catch (Exception e) {
                AppLog.error("StreamHls", Log.getStackTraceString(e));
            }

            try {
                reportMeta(decodedMeta);
            } catch (Exception e) {
                AppLog.error("StreamHls", Log.getStackTraceString(e));
            }
            // Cookies are stored only after a successful meta call.
            storeCookies(con.getHeaderFields());
            // what=2 with no payload signals the meta is ready; the target URL is already set when
            // it is handled.
            message = handler.obtainMessage(2);
        } else {
            AppLog.info("StreamHls", "meta call failed: "+responseCode);
            String errorMessage;
            int errorCode;
            String serverMessage = null;
            // Falls back to the literal "metaError" when the error body can't be read or there is
            // none, so ErrorInfo always gets a body string.
            String responseBodyString = "";
            InputStream errorStream = con.getErrorStream();
            try {
                // With no error stream, or a failed read, the body falls back to the literal
                // "metaError", so ErrorInfo always gets a body string.
                responseBodyString = errorStream == null ? "metaError" : readStream(errorStream);
            } catch (IOException ioe) {
                AppLog.error("StreamHls", Log.getStackTraceString(ioe));
                responseBodyString = "metaError";
            }

            // 4xx gives 5122 and is the only range whose body is searched for a server message;
            // 5xx gives 5123; any other non-200 code, such as 3xx, gives 5120.
            if(responseCode >= 400 && responseCode < 500) {
                errorCode = 5122;
                serverMessage = extractErrorMessage(responseBodyString);
            } else if(responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            } else {
                errorCode = 5120;
            }

            // A readable server message takes precedence over the stock text for the code.
            errorMessage = serverMessage != null ? serverMessage : ErrorCodes.getMessage(errorCode);
            ErrorInfo errorInfo = new ErrorInfo("metaError", responseCode, url, responseBodyString);
            message = handler.obtainMessage(1, new PlayerError(errorCode, errorMessage, errorInfo));
        }
        message.sendToTarget();
    }

    private void reportMeta(String decodedMeta) {
        if (analyticsLogger != null) {
            analyticsLogger.logEvent("hlsMeta", decodedMeta);
        }
    }

    /**
     * Cues are posted to the player handler so the listener is called on that thread and not on
     * the network thread; an empty result posts nothing.
     */
    private void parseAnnotations(String annotations) throws JSONException {
        Cue[] cues = AppLog.parseCues(annotations);
        if (cues.length == 0) return;

        handler.post(() -> deliverCues(cues));
    }

    /**
     * Leaves an existing process-wide handler in place instead of replacing it.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(COOKIE_MANAGER);
        }
    }

    @Override
    protected PlayerError mapPlaybackError(PlaybackException playbackException) {
        // The cast assumes the player only reports ExoPlaybackException instances.
        ExoPlaybackException exoPlaybackException = (ExoPlaybackException) playbackException;
        int errorCode;
        Exception exception;
        String type = null;
        String url = null;
        int responseCode = -1;
        switch (exoPlaybackException.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                type = "source";
                exception = exoPlaybackException.getSourceException();
                if(exception instanceof HttpDataSource.HttpDataSourceException) {
                    // The data spec or its URI may be missing, in which case the URL stays null
                    // and the segment codes apply.
                    try {
                        HttpDataSource.HttpDataSourceException hse = (HttpDataSource.HttpDataSourceException) exception;
                        url = hse.dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                    }
                    responseCode = -1;
                    // Only an invalid-response-code error carries an HTTP status; other HTTP
                    // failures keep -1 and land in the last branch below.
                    if(exception instanceof HttpDataSource.InvalidResponseCodeException) {
                        responseCode = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
                    }

                    // A URL containing "m3u8" is treated as a playlist request: for example a 404
                    // on a playlist gives 5132, a 503 on a segment gives 5113, and a timeout with
                    // no status gives 5130 or 5114.
                    if(url != null && url.contains("m3u8")) {
                        if(responseCode >= 400 && responseCode < 500) {
                            errorCode = 5132;
                        } else if(responseCode >= 500 && responseCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5130;
                        }
                    } else {
                        if(responseCode >= 400 && responseCode < 500) {
                            errorCode = 5112;
                        } else if(responseCode >= 500 && responseCode < 600) {
                            errorCode = 5113;
                        } else {
                            errorCode = 5114;
                        }
                    }
                } else if(exception instanceof ParserException) {
                    errorCode = 6130;
                } else {
                    errorCode = 5110;
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                type = "renderer";
                exception = exoPlaybackException.getRendererException();
                if(exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    errorCode = 6120;
                }
                break;
            // Covers every type other than source and renderer, using isSurfaceError to pick
            // between two codes.
            default:
                type = "unexpected";
                exception = exoPlaybackException.getUnexpectedException();
                if(isSurfaceError(exception)) {
                    errorCode = 6121;
                } else {
                    errorCode = 6101;
                }
        }
        // The cause's full stack trace goes into ErrorInfo, or null when no cause exception is
        // present.
        ErrorInfo errorInfo = new ErrorInfo(type, responseCode, url, exception != null ? Log.getStackTraceString(exception) : null);
        AppLog.error("StreamHls", "epError: " + errorInfo + "--" + Log.getStackTraceString(playbackException));
        String errorMessage = ErrorCodes.getMessage(errorCode);
        return new PlayerError(errorCode, errorMessage, errorInfo);
    }

    @Override
    protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory, MediaSourceEventListener eventListener, Handler handler, String userAgent) {
        // Depends on targetUrl from a finished meta call; stop clears it.
        Uri mediaUri = Uri.parse(targetUrl);
        HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        MediaSource videoSource = mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(mediaUri).setMimeType("application/x-mpegURL").build());
        // Only the video source reports events; the subtitle sources get no listener.
        videoSource.addEventListener(handler, eventListener);

        //if no subtitles we return simple video source
        if (subtitleSources.isEmpty()) {
            return videoSource;
        }

        // Create separate MediaSources for the video and subtitles & merge them
        try {
            // This local list of built sources has the same name as the field of tracks; the loop
            // reads the field through this.
            List<SingleSampleMediaSource> subtitleSources = new ArrayList<>();

            for (SubtitleTrack source : this.subtitleSources) {
                Uri subtitleUri = Uri.parse(source.getUrl());
                MediaItem.SubtitleConfiguration textFormat = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType("text/vtt")
                        .setLanguage(source.getLanguage())
                        .setLabel(source.getLabel()).build();
                // Each subtitle is a single-sample WebVTT source with unknown duration, loaded
                // through the same data source factory as the video.
                SingleSampleMediaSource textMediaSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(textFormat, C.TIME_UNSET);
                subtitleSources.add(textMediaSource);
            }

            // Video goes first, followed by subtitles in track order; for two tracks the array is
            // [video, sub0, sub1].
            MediaSource[] mediaSoruces = new MediaSource[1 + subtitleSources.size()];
            mediaSoruces[0] = videoSource;
            for(int i = 0; i < subtitleSources.size(); ++i) {
                mediaSoruces[i+1] = subtitleSources.get(i);
            }

            return new MergingMediaSource(mediaSoruces);
        } catch (Exception e) {
            AppLog.error("StreamHls", Log.getStackTraceString(e));
        }

        // sending video source if any exceptions
        return videoSource;
    }

    @Override
    public void release() {
        super.release();
        // Quitting after the base release drops any meta request still queued on the network
        // thread.
        networkThread.quit();
    }

    @Override
    protected void onPlaybackInfoSet(PlayerApi.SourceConfig sourceConfig) {
        try {
            // Subtitle tracks are rebuilt from the title metadata each time, and only when the
            // source is online or set to loop.
            subtitleSources.clear();
            if(!sourceConfig.drmParams.offline || sourceConfig.loop) {
                LicenseMetadata licenseMetadata = new LicenseMetadata(sourceConfig.sourceTitle);
                licenseMetadata.addSubtitles(subtitleSources);
            }
        } catch (JSONException e) {
            AppLog.error("StreamHls", Log.getStackTraceString(e));
        }

        // Must run before the meta request is posted, since storeCookies reads the default
        // handler.
        installCookieHandler();

        try {
            LicenseMetadata licenseMetadata = new LicenseMetadata(sourceConfig.sourceTitle);
            String offlineInfo = "";
            // For downloaded content the catalog is given the download's storage location;
            // otherwise an empty string.
            if(sourceConfig.bundle != null) {
                offlineInfo = DownloadPaths.getLocation(sourceConfig.bundle);
            }
            contentCatalog = licenseMetadata.getContentCatalog(sourceConfig.drmParams.mediaId, offlineInfo);
        } catch(Exception e) {
            AppLog.error("StreamHls", Log.getStackTraceString(e));
            // don't stop playback if metadata extraction fails
            contentCatalog = new ContentCatalog();
        }

        // The blocking meta call runs on the network thread; its result comes back through the
        // handler messages.
        networkHandler.post(() -> handleMetaResult(sourceConfig));
    }

    @Override
    public void stop() {
        super.stop();

        //reset m3u8 info
        targetUrl = null;
        decodedMeta = null;
    }
}
