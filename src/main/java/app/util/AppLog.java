/*
 * Stateless static helpers: wrappers over android.util.Log, and playbackInfo decoding (Base64,
 * then JSON, then "videoId") used by PlayRequest.build and CastPlayer.load. They also build the
 * Base64 JSON licence token, pack and unpack track ids, order formats, look up captions, parse
 * cues and check for the media3 classes and Widevine. decode, decodeMediaId and encodePlayInfo
 * build on one another, so a bad playbackInfo fails the same way in each.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaDrm;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

import app.media.TrackInfo;
import app.model.SubtitleTrack;
import app.playback.PlayRequest;
import app.secure.SnResponse;
import cues.Cue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging and the small helpers the player, downloads and UI share: playbackInfo decoding, track
 * ids, format order, caption choice and annotation cues.
 */
public final class AppLog {
    /** Track ids pack renderer, group and track index, each 0..999. */
    private static final int GROUP_FACTOR = 1_000;
    /**
     * Example: renderer 2, group 15, track 7 packs to 2*1,000,000 + 15*1,000 + 7 = 2,015,007.
     * getRendererIndex then gives 2, getGroupIndex 15 and getTrackIndex 7.
     */
    private static final int RENDERER_FACTOR = 1_000_000;

    private AppLog() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** playbackInfo is Base64 of a UTF-8 JSON object; returns that JSON text. */
    public static String decode(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, which
        // callers catch alongside the declared exceptions.
        String json = new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8");
        // Parsed only to reject text that is not a JSON object; the object is discarded, and the
        // JSON text is returned for callers to parse again.
        new JSONObject(json);
        return json;
    }

    /** The video id ("videoId") inside playbackInfo. */
    public static String decodeMediaId(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // getString throws JSONException when "videoId" is absent, so bad JSON and a missing id
        // reach callers as the same exception type.
        return new JSONObject(decode(playbackInfo)).getString("videoId");
    }

    /** The path segment of the metadata URL: the URL-encoded video id. */
    public static String encodePlayInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // URL-encoding keeps an id with reserved characters inside one path segment; for example
        // "a b/c" becomes "a+b%2Fc".
        return URLEncoder.encode(decodeMediaId(playbackInfo), "UTF-8");
    }

    /**
     * The licence token: Base64 of the JSON the licence server reads (scheme, the request's otp and
     * playbackInfo, session id, SN answer, the CDM's key request in Base64, SDK version).
     */
    public static String buildToken(Context context, String scheme, PlayRequest request, String sessionId,
                                    SnResponse snResponse, byte[] keyRequest) throws JSONException {
        // A null session id or SN answer is written as JSON null rather than left out, so every
        // key is always present in the token.
        JSONObject token = new JSONObject()
                .put("type", scheme)
                .put("otp", request.accessToken)
                .put("playbackInfo", request.playbackInfo)
                .put("sessionId", sessionId != null ? sessionId : JSONObject.NULL)
                .put("sn", snResponse != null ? snResponse.getBody() : JSONObject.NULL)
                .put("licenseRequest", Base64.encodeToString(keyRequest, Base64.NO_WRAP))
                .put("sdk", "Aegis/1.23.4");
        // NO_WRAP keeps the encoded token free of line breaks, so it travels as one unbroken
        // string.
        return Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static JSONObject deviceInfo(Context context) throws JSONException {
        // Builds a new object from the platform Build fields and the package name on every call;
        // nothing is cached.
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("brand", Build.BRAND)
                .put("device", Build.DEVICE)
                .put("release", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("package", context.getPackageName());
    }

    public static TrackInfo createTrack(int renderer, int group, int track, int type, Format format) {
        int id = renderer * RENDERER_FACTOR + group * GROUP_FACTOR + track;
        // Format fields are copied as they are, and media3 reports unknown bitrate, height or
        // width as Format.NO_VALUE.
        return new TrackInfo(id, type, format.bitrate, format.language, format.codecs, format.height, format.width);
    }

    public static int getRendererIndex(int id) {
        return id / RENDERER_FACTOR;
    }

    public static int getGroupIndex(int id) {
        // Strips the renderer part first, then the track part: 2,015,007 % 1,000,000 = 15,007, and
        // 15,007 / 1,000 = 15.
        return id % RENDERER_FACTOR / GROUP_FACTOR;
    }

    public static int getTrackIndex(int id) {
        return id % GROUP_FACTOR;
    }

    public static String userAgent(Context context, String tag) {
        return Util.getUserAgent(context, tag);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                // Other values keep the raw number; for example, 9 gives "UNKNOWN(9)".
                return "UNKNOWN(" + state + ")";
        }
    }

    /** A JSON array of {"text", "line", "position"}; line and position are optional fractions. */
    public static Cue[] parseCues(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        Cue[] cues = new Cue[array.length()];
        for (int i = 0; i < cues.length; i++) {
            JSONObject o = array.getJSONObject(i);
            // optDouble returns NaN for a missing key, so an absent line or position reaches the
            // Cue as NaN. "text" is required, and its absence throws JSONException.
            cues[i] = new Cue(o.getString("text"), (float) o.optDouble("line"), (float) o.optDouble("position"));
        }
        return cues;
    }

    /** The first track marked default, else null. */
    public static SubtitleTrack findPreferredCaption(Context context, List<SubtitleTrack> tracks) {
        for (SubtitleTrack track : tracks) {
            // Only the default selection flag counts; the first match in list order wins, and an
            // empty list gives null.
            if ((track.getSelectionFlags() & C.SELECTION_FLAG_DEFAULT) != 0) return track;
        }
        return null;
    }

    public static boolean hasCaption(String language, List<SubtitleTrack> tracks) {
        for (SubtitleTrack track : tracks) {
            // A null language never matches, not even a track whose language is null, because
            // equals is called on language.
            if (language != null && language.equals(track.getLanguage())) return true;
        }
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Throws when the media3 player classes are not on the class path. */
    public static void checkDependencies() {
        for (String name : new String[]{"androidx.media3.exoplayer.ExoPlayer",
                "androidx.media3.exoplayer.dash.DashMediaSource", "androidx.media3.exoplayer.hls.HlsMediaSource"}) {
            try {
                // Class.forName also initialises each class. The first missing class stops the
                // check, and its name appears in the message.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("ExoPlayer not found: " + name, e);
            }
        }
    }

    /** The attestation may be skipped when no SN key is given. */
    public static boolean canSkipSn(String snMode) {
        return isEmpty(snMode);
    }

    /**
     * The preferred formats that are offered, in preferred order, then the other offered formats
     * in server order.
     */
    public static String[] orderFormats(String[] offered, String[] preferred) {
        List<String> ordered = new ArrayList<>();
        List<String> offeredList = Arrays.asList(offered);
        if (preferred != null) {
            for (String format : preferred) {
                // Example: offered {"hlse","dash","mp4"} with preferred {"dash","x","dash"} gives
                // {"dash","hlse","mp4"}. Formats that are not offered, and repeated preferred
                // entries, are dropped.
                if (offeredList.contains(format) && !ordered.contains(format)) ordered.add(format);
            }
        }
        // Also collapses duplicates within offered; with preferred null, the result is the offered
        // order minus repeats.
        for (String format : offered) {
            if (!ordered.contains(format)) ordered.add(format);
        }
        return ordered.toArray(new String[0]);
    }

    public static boolean isDrmSupported() {
        // Asks the platform whether the Widevine scheme is supported on this device, without
        // opening any DRM session.
        return MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID);
    }
}
