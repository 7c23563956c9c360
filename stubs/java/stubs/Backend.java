/*
 * handle picks one endpoint from the method, the Host header without its port, and the path, and
 * each branch writes exactly one response through send, error or hlsError before the finally block
 * closes the exchange. Bad JSON, a missing required key or a body of the wrong JSON type becomes
 * 400, and any other exception becomes 500. Media paths are resolved canonically and must stay
 * inside the videos folder. Nothing is kept between requests except the concurrent set of
 * analytics session ids, and a session's log posts are accepted only for an id in that set.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the product's servers: the metadata API, the hls-meta server, the
 * media CDN (with Range), the licence server (it always refuses), usage and crash telemetry, the
 * feedback report and the analytics sessions. It tells them apart by the Host header and computes
 * every answer from the request and the content folder:
 * {@code videos/<id>/meta.json, dash/, hls/, captions/<id>-<lang>.vtt, <id>.jpg} and
 * {@code players/<playerId>.json}. Errors carry {@code {"code","message"}} (hls-meta: Base64 of
 * {@code {"message"}}); the licence server's codes are 2021 (no readable token), 2022 (unknown
 * video) and 2023 (refused: no Widevine licence can be issued here).
 */
final class Backend implements HttpHandler {

    private static final String CDN = "https://cdn.playback.example/media/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File content;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    Backend(File content) {
        this.content = content;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = x.getRequestURI().getRawPath();
            boolean post = "POST".equals(x.getRequestMethod());
            if (!post && !"GET".equals(x.getRequestMethod())) {
                error(x, 405, "method not allowed");
            } else if (host.equals("dev.playback.example") && !post) {
                metadata(x, path.split("/"));
            } else if (host.equals("hls-meta.example") && !post && path.equals("/a/")) {
                hlsMeta(x);
            } else if (host.equals("cdn.playback.example") && !post && path.startsWith("/media/")) {
                media(x, path.substring(7));
            } else if (host.equals("license.playback.example") && post && path.startsWith("/lic/")) {
                String[] p = path.split("/");
                licence(x, p.length > 2 ? p[2] : "");
            } else if (post) {
                posted(x, host + path, new JSONTokener(body(x)).nextValue());
            } else {
                error(x, 404, "no such endpoint: " + host + path);
            }
        } catch (JSONException | IllegalArgumentException | ClassCastException e) {
            error(x, 400, "unreadable request: " + e.getMessage());
        } catch (Exception e) {
            error(x, 500, e.toString());
        } finally {
            x.close();
        }
    }

    /** GET /api/meta/{id}[/player/{playerId}] with "Authorization: Bearer <otp>". */
    private void metadata(HttpExchange x, String[] p) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        boolean shape = (p.length == 4 || p.length == 6 && p[4].equals("player"))
                && p[1].equals("api") && p[2].equals("meta");
        File video = shape ? video(p[3]) : null;
        String playerId = p.length == 6 ? p[5] : "default";
        File player = new File(content, "players/" + playerId + ".json");
        if (auth == null || !auth.matches("Bearer \\S+")) {
            error(x, 401, "missing or malformed bearer token");
        } else if (video == null) {
            error(x, 404, "unknown video " + (shape ? p[3] : ""));
        } else if (!playerId.matches("[\\w.-]+") || !player.isFile()) {
            error(x, 404, "unknown player " + playerId);
        } else {
            send(x, 200, "application/json", spec(p[3], video, json(player)).toString());
        }
    }

    /** The metadata spec, from the video's folder and one player config. */
    private JSONObject spec(String id, File dir, JSONObject player) throws Exception {
        JSONObject meta = json(new File(dir, "meta.json"));
        String base = CDN + id + "/";
        JSONArray formats = new JSONArray();
        JSONObject urls = new JSONObject();
        if (new File(dir, "dash/manifest.mpd").isFile()) {
            formats.put("dash");
            urls.put("dash", base + "dash/manifest.mpd");
        }
        if (new File(dir, "hls/master.m3u8").isFile()) {
            formats.put("hlse");
        }
        JSONArray subtitles = new JSONArray();
        JSONArray captions = meta.optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject c = captions.getJSONObject(i);
            String file = "captions/" + id + "-" + c.getString("language") + ".vtt";
            if (new File(dir, file).isFile()) {
                subtitles.put(new JSONObject().put("url", base + file)
                        .put("language", c.getString("language")).put("label", c.getString("label"))
                        .put("default", c.optBoolean("default")));
            }
        }
        JSONObject spec = new JSONObject().put("id", id).put("title", meta.getString("title"))
                .put("description", meta.optString("description"))
                .put("duration", String.valueOf(meta.getInt("duration")))
                .put("formats", formats).put("drm", meta.opt("drm")).put("urls", urls)
                .put("licenseUrl", "https://license.playback.example/lic/" + id + "/wv")
                .put("subtitles", subtitles).put("bitrateKbps", meta.optInt("bitrateKbps"))
                .put("statusText", meta.optString("statusText")).put("playerConfig", player);
        if (new File(dir, id + ".jpg").isFile()) {
            spec.put("poster", base + id + ".jpg");
        }
        if (new File(dir, id + "-scrub.jpg").isFile()) {
            spec.put("scrub", base + id + "-scrub.jpg");
        }
        return spec;
    }

    /**
     * GET /a/?p=hls&o=<encodedMeta>; answers are Base64 JSON. HlsPlayer sends the
     * request's playbackInfo itself, unencoded (HlsPlayer.handleMetaResult), so {@code o} is read either as a
     * playbackInfo (its JSON has "videoId"; no otp comes with it) or as the URL-encoded Base64
     * of {otp, playbackInfo}. A raw '+' of Base64 stays a '+'.
     */
    private void hlsMeta(HttpExchange x) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1
                    ? URLDecoder.decode(kv[1].replace("+", "%2B"), StandardCharsets.UTF_8) : "");
        }
        JSONObject request;
        try {
            request = new JSONObject(decode(query.get("o")));
        } catch (JSONException | RuntimeException e) {
            hlsError(x, 400, "unreadable o parameter");
            return;
        }
        boolean playbackInfo = request.has("videoId");
        String id = playbackInfo ? request.optString("videoId", null)
                : videoId(request.optString("playbackInfo"));
        File video = video(id);
        if (!"hls".equals(query.get("p")) || id == null) {
            hlsError(x, 400, "unreadable request");
        } else if (!playbackInfo && request.optString("otp").isEmpty()) {
            hlsError(x, 403, "no otp");
        } else if (video == null || !new File(video, "hls/master.m3u8").isFile()) {
            hlsError(x, 404, "no HLS video " + id);
        } else {
            JSONObject meta = json(new File(video, "meta.json"));
            JSONObject answer = new JSONObject().put("url", CDN + id + "/hls/master.m3u8")
                    .put("id", id).put("title", meta.getString("title"))
                    .put("duration", String.valueOf(meta.getInt("duration")))
                    .put("description", meta.optString("description"));
            send(x, 200, "text/plain", encode(answer.toString()));
        }
    }

    /** GET /media/{id}/{path}: the file videos/{id}/{path}, whole or one byte range. */
    private void media(HttpExchange x, String path) throws IOException {
        File root = new File(content, "videos").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            error(x, 404, "no such file: " + path);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean ranged = m.matches() && !(m.group(1) + m.group(2)).isEmpty();
        if (ranged && m.group(1).isEmpty()) {
            from = length - Math.min(Long.parseLong(m.group(2)), length);
        } else if (ranged) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(Long.parseLong(m.group(2)), to);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > to) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + length);
            error(x, 416, "range not satisfiable: " + range);
            return;
        }
        if (ranged) {
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        x.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
        x.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
        byte[] bytes = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(bytes);
        }
        x.getResponseBody().write(bytes);
    }

    /** POST /lic/{id}[/wv]: always 403, as no Widevine licence can be had. */
    private void licence(HttpExchange x, String id) throws Exception {
        boolean wrapped = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"))
                .startsWith("application/json");
        String otp = null;
        try {
            String token = new JSONObject(body(x)).getString("token");
            otp = new JSONObject(decode(token)).optString("otp");
        } catch (JSONException | RuntimeException e) {
            // no readable token: refused below
        }
        if (video(id) == null) {
            error(x, 403, 2022, "unknown video " + id);
        } else if (wrapped && (otp == null || otp.isEmpty())) {
            error(x, 403, 2021, "no readable licence token");
        } else {
            error(x, 403, 2023, "no Widevine licence can be issued for " + id + " here");
        }
    }

    /** Telemetry, feedback and analytics posts. */
    private void posted(HttpExchange x, String endpoint, Object body) throws Exception {
        JSONObject answer = new JSONObject();
        String[] p = endpoint.split("/");
        if (endpoint.equals("telemetry.example/api/usage/log/")) {
            JSONObject usage = (JSONObject) body;
            require(usage, "device_id", "package_name", "sdk_version", "os", "device_type", "api_level");
            answer.put("received", usage.getJSONObject("fns").length()).put("fns", usage.get("fns"));
        } else if (endpoint.equals("telemetry.example/api/crash/log")) {
            JSONArray crashes = (JSONArray) body;
            for (int i = 0; i < crashes.length(); i++) {
                require(crashes.getJSONObject(i), "device_id", "package_name", "sdk_version",
                        "api_level", "stack_trace", "crash_time", "upload_time", "dev", "man", "model",
                        "brand", "prod", "type", "sdkSessionId");
            }
            answer.put("received", crashes.length());
        } else if (endpoint.equals("www.player-reports.example/api/playback/report")) {
            JSONObject report = (JSONObject) body;
            require(report, "playbackInfo");
            require(report.getJSONObject("details"), "otp", "playbackInfo");
            require(report.getJSONObject("meta"), "reason", "message");
            answer.put("received", true).put("meta", report.get("meta"));
        } else if (endpoint.equals("analytics.playback.example/api/sessions")) {
            require((JSONObject) body, "playInfo", "playbackInfo", "otp", "online", "clientId");
            String id = Integer.toHexString(body.toString().hashCode());
            sessions.add(id);
            answer.put("sessionId", id);
        } else if (p.length == 5 && endpoint.startsWith("analytics.playback.example/api/sessions/")
                && p[4].equals("log") && sessions.contains(p[3])) {
            require((JSONObject) body, "type", "time");
        } else {
            error(x, 404, "no such endpoint: " + endpoint);
            return;
        }
        send(x, 200, "application/json", answer.toString());
    }

    private static void require(JSONObject o, String... keys) {
        for (String key : keys) {
            if (!o.has(key)) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
    }

    /** The folder of a known video, or null; ids use only letters, digits, '-', '_' and '.'. */
    private File video(String id) {
        File dir = new File(content, "videos/" + id);
        boolean ok = id != null && id.matches("[\\w.-]+") && !id.matches("\\.+");
        return ok && new File(dir, "meta.json").isFile() ? dir : null;
    }

    /** The video id of a playbackInfo (Base64 of {"videoId"}), or null. */
    private static String videoId(String playbackInfo) {
        try {
            return new JSONObject(decode(playbackInfo)).getString("videoId");
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(Files.readString(file.toPath()));
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "mpd": return "application/dash+xml";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "m4s": return "video/iso.segment";
            case "ts": return "video/mp2t";
            case "vtt": return "text/vtt";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private static void error(HttpExchange x, int status, String message) throws IOException {
        error(x, status, status, message);
    }

    private static void error(HttpExchange x, int status, int code, String message) throws IOException {
        send(x, status, "application/json",
                "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
    }

    private static void hlsError(HttpExchange x, int status, String message) throws IOException {
        send(x, status, "text/plain", encode("{\"message\":" + JSONObject.quote(message) + "}"));
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
