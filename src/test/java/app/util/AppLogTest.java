/*
 * Tests pin the behaviour of AppLog's static helpers and of PlayRequest. Covered are the
 * Base64-JSON decoding of playback info, reading renderer, group and track indices back from track
 * ids, ordering offered stream formats by preference, parsing cue arrays, and building the licence
 * token. The request tests fix which request kind, token and position survive a round trip through
 * toBuilder. Robolectric supplies working android.util.Base64 and org.json, which both the inputs
 * and the checks depend on.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.media3.common.Format;

import app.media.TrackInfo;
import app.playback.PlayRequest;
import app.secure.SnResponse;
import cues.Cue;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    private static String encode(String text) {
        // NO_WRAP keeps the encoded test inputs on one line, with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void decodesPlaybackInfoAndRejectsABadOne() throws Exception {
        // The next assertion fixes this string's decoded JSON; decodeMediaId and
        // PlayRequest.create both read its videoId field.
        String pi = "eyJ2aWRlb0lkIjoidjEifQ==";
        assertEquals("{\"videoId\":\"v1\"}", AppLog.decode(pi));
        assertEquals("v1", AppLog.decodeMediaId(pi));
        assertEquals("v1", PlayRequest.create("otp-1", pi).mediaId);

        // A character outside the Base64 alphabet makes decoding fail with
        // IllegalArgumentException before any JSON parsing.
        assertThrows(IllegalArgumentException.class, () -> AppLog.decodeMediaId("not*base64"));
        // Valid Base64 that is not JSON fails later, with JSONException.
        assertThrows(JSONException.class, () -> AppLog.decode(encode("plain text")));
        // Valid JSON that has only an id key still throws, so decodeMediaId accepts the videoId
        // key and nothing else.
        assertThrows(JSONException.class, () -> AppLog.decodeMediaId(encode("{\"id\":\"v1\"}")));
    }

    @Test
    public void requestsKeepTheirKindAcrossToBuilder() {
        // A request created with an access token is online; when no resume time is set, its
        // initialPosition is -1.
        PlayRequest online = PlayRequest.create("otp-1", "eyJ2aWRlb0lkIjoidjEifQ==");
        // toBuilder carries over the offline flag and the token, and setResumeTime(75000) ends up
        // as initialPosition 75000.
        PlayRequest resumed = online.toBuilder().setResumeTime(75000).setAutoplay(false).build();
        assertFalse(resumed.offline);
        assertEquals("otp-1", resumed.accessToken);
        assertEquals(75000, resumed.initialPosition);
        assertEquals(-1, online.initialPosition);

        // A request built from only a media id, with no token, comes out offline and keeps its
        // media id through toBuilder.
        PlayRequest offline = new PlayRequest.Builder().setMediaId("v2").build();
        assertTrue(offline.offline);
        assertEquals("v2", offline.toBuilder().build().mediaId);
    }

    @Test
    public void trackIdsRoundTrip() {
        Format format = new Format.Builder().setPeakBitrate(1_500_000).setHeight(720).setWidth(1280)
                .setLanguage("en").build();
        // Renderer 2, group 13 and track 999 must each read back unchanged from the single id,
        // while bitrate and height are copied from the format (peak bitrate 1,500,000, height
        // 720).
        TrackInfo track = AppLog.createTrack(2, 13, 999, 2, format);

        assertEquals(2, AppLog.getRendererIndex(track.id));
        assertEquals(13, AppLog.getGroupIndex(track.id));
        assertEquals(999, AppLog.getTrackIndex(track.id));
        assertEquals(1_500_000, track.bitrate);
        assertEquals(720, track.height);
        // A zero group index must also read back as 0, not get lost in the id.
        assertEquals(0, AppLog.getGroupIndex(AppLog.createTrack(1, 0, 5, 1, format).id));
    }

    @Test
    public void ordersFormatsByPreference() {
        // With a null preference the offered order is kept. Preferred formats move to the front
        // and the rest follow, so dash, hlse becomes hlse, dash. A preferred format that is not
        // offered is dropped, so the result only ever holds offered formats.
        String[] offered = {"dash", "hlse"};
        assertArrayEquals(offered, AppLog.orderFormats(offered, null));
        assertArrayEquals(new String[]{"hlse", "dash"}, AppLog.orderFormats(offered, new String[]{"hlse"}));
        assertArrayEquals(new String[]{"dash"}, AppLog.orderFormats(new String[]{"dash"}, new String[]{"hlse", "dash"}));
    }

    @Test
    public void parsesAnnotationCues() throws JSONException {
        // line and position are read as floats. A cue without line gets NaN, an empty array gives
        // no cues, and an entry without text throws JSONException, so text is the one required
        // field.
        Cue[] cues = AppLog.parseCues("[{\"text\": \"viewer@example.com\", \"line\": 0.9, \"position\": 0.5},"
                + " {\"text\": \"second\"}]");
        assertEquals(2, cues.length);
        assertEquals("viewer@example.com", cues[0].text);
        assertEquals(0.9f, cues[0].line, 1e-6);
        assertEquals(0.5f, cues[0].position, 1e-6);
        assertTrue(Float.isNaN(cues[1].line));
        assertEquals(0, AppLog.parseCues("[]").length);
        assertThrows(JSONException.class, () -> AppLog.parseCues("[{\"line\": 0.1}]"));
    }

    @Test
    public void licenceTokenCarriesTheRequestAndTheKeyRequest() throws Exception {
        PlayRequest request = PlayRequest.create("otp-1", "eyJ2aWRlb0lkIjoidjEifQ==");
        // The first and fourth arguments are null here; the null session id comes out as a JSON
        // null rather than a missing key.
        String token = AppLog.buildToken(null, "wv", request, null, new SnResponse("sn-body"), new byte[]{1, 2, 3});

        // The token is Base64 (NO_WRAP) of a UTF-8 JSON object holding the type, otp, playback
        // info, sn body, licence request and sdk fields.
        JSONObject json = new JSONObject(new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("wv", json.getString("type"));
        assertEquals("otp-1", json.getString("otp"));
        assertEquals("eyJ2aWRlb0lkIjoidjEifQ==", json.getString("playbackInfo"));
        assertTrue(json.isNull("sessionId"));
        assertEquals("sn-body", json.getString("sn"));
        // The raw licence request bytes are nested as their own Base64 string inside the JSON.
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(json.getString("licenseRequest"), Base64.DEFAULT));
        assertEquals("Aegis/1.23.4", json.getString("sdk"));
        assertFalse(token.contains("\n"));
    }
}
