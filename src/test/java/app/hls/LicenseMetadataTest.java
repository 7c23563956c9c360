/*
 * Checks how LicenseMetadata reads a playback spec: its formats, the URL for each format, the
 * licence URL, duration, bitrate, subtitles, player controls, chapters and feature flags. It also
 * checks that RequestFactory turns a DlServiceSpec holding the same spec into the engine's
 * ContentInfo. A bare spec shows the defaults and the missing fields that throw, and text that is
 * not JSON fails in the constructor.
 */
package app.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.download.DlServiceSpec;
import app.download.RequestFactory;
import app.media.Chapter;
import app.media.ContentInfo;
import app.model.ContentCatalog;
import app.model.SubtitleTrack;
import metadata.MetadataConfig;
import model.MediaQueueData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseMetadataTest {

    /**
     * One full spec shared by the first two tests. The duration is text, and "hlse" is listed as a
     * format without a URL, to test both of those paths.
     */
    private static final String SPEC = "{\"id\": \"v1\", \"keyId\": \"k1\", \"title\": \"Sample one\","
            + " \"duration\": \"30\", \"formats\": [\"dash\", \"hlse\"], \"drm\": {\"scheme\": \"widevine\"},"
            + " \"urls\": {\"dash\": \"https://cdn.playback.example/media/v1/dash/manifest.mpd\"},"
            + " \"licenseUrl\": \"https://license.playback.example/lic/v1/wv\", \"bitrateKbps\": 800,"
            + " \"subtitles\": ["
            + "  {\"url\": \"https://cdn.playback.example/media/v1/captions/v1-en.vtt\", \"language\": \"en\","
            + "   \"label\": \"English\", \"default\": true},"
            + "  {\"url\": \"https://cdn.playback.example/media/v1/captions/v1-fr.vtt\", \"language\": \"fr\","
            + "   \"label\": \"French\"}],"
            + " \"playerConfig\": {\"features\": {\"resumeEnabled\": true, \"rememberBitrate\": true},"
            + "  \"controls\": {\"showSpeed\": true, \"showSeekBar\": false, \"seekIntervalMs\": 10000,"
            + "   \"speedOptions\": [0.5, 1.0, 2.0]},"
            + "  \"chapters\": [{\"startTime\": 0, \"title\": \"Start\"}, {\"startTime\": 90, \"title\": \"Part 1\"}]}}";

    @Test
    public void readsFormatsUrlsSubtitlesAndPlayerConfig() throws JSONException {
        LicenseMetadata metadata = new LicenseMetadata(SPEC);
        assertArrayEquals(new String[]{"dash", "hlse"}, metadata.getFormats());
        assertNotNull(metadata.getDrmConfig());
        assertEquals("https://cdn.playback.example/media/v1/dash/manifest.mpd", metadata.getUrl("dash"));
        // A format listed in "formats" but absent from "urls" gives null, not an exception.
        assertNull(metadata.getUrl("hlse"));
        assertEquals("https://license.playback.example/lic/v1/wv", metadata.getLicenseUrl());
        // The duration "30" is read as seconds and returned in milliseconds: 30 * 1000 = 30_000.
        assertEquals(30_000L, metadata.getDurationMs());
        assertEquals(800, metadata.getBitrateKbps());

        List<SubtitleTrack> subtitles = new ArrayList<>();
        // The subtitles are appended to the list that the caller passes in, in spec order.
        metadata.addSubtitles(subtitles);
        assertEquals(2, subtitles.size());
        assertEquals("en", subtitles.get(0).getLanguage());
        // "default": true gives selection flag 1. A subtitle without that key gets 0.
        assertEquals(1, subtitles.get(0).getSelectionFlags());
        assertEquals("French", subtitles.get(1).getLabel());
        assertEquals(0, subtitles.get(1).getSelectionFlags());
        // Both subtitle URLs end in .vtt, and the French one reports the WebVTT MIME type.
        assertEquals("text/vtt", subtitles.get(1).getFormat());

        // getMediaQueueData with null still builds the spec's controls and chapters.
        MediaQueueData queueData = metadata.getMediaQueueData(null);
        MetadataConfig controls = queueData.getSpecTrack().getConfig();
        assertEquals(Boolean.TRUE, controls.getShowSpeed());
        assertEquals(Boolean.FALSE, controls.getShowSeekBar());
        // Controls the spec does not list, such as showTime, read as null rather than false.
        assertNull(controls.getShowTime());
        assertEquals(10000, controls.getSeekInterval().intValue());
        assertEquals(Arrays.asList(0.5, 1.0, 2.0), controls.getSpeedOptions());
        Chapter second = queueData.getChapters().get(1);
        // A chapter's start time keeps the spec's number as text: 90 becomes "90".
        assertEquals("90", second.getStartTime());
        assertEquals("Part 1", second.getTitle());

        ContentCatalog.Features features = metadata.getContentCatalog("v1", "").getSettings().getFeatures();
        assertEquals(Boolean.TRUE, features.getResumeEnabled());
        // getResumeEnabled returns a Boolean, but rememberBitrate and rememberCaptionLanguage
        // return primitives, so an absent flag reads as false.
        assertEquals(true, features.rememberBitrate());
        assertFalse(features.rememberCaptionLanguage());
    }

    @Test
    public void downloadRequestTakesKeysAndDurationFromTheSpec() throws JSONException {
        // Arguments in order: id, offline folder, format, spec JSON, manifest URL, licence URL, a
        // null value and extra JSON.
        DlServiceSpec spec = new DlServiceSpec.SpecBuilder("v1", "/data/offline/v1", "dash", SPEC,
                "https://cdn.playback.example/media/v1/dash/manifest.mpd",
                "https://license.playback.example/lic/v1/wv", null, "{\"tids\": [2000001]}").build();
        ContentInfo info = new RequestFactory(spec, "v1").toRequest().engineRequest;
        // The request's id and media id come from "v1", the key id from the spec's keyId, and the
        // duration from the spec (30_000 ms).
        assertEquals(new ContentInfo(3, "v1", "v1", "k1", 30_000L), info);
    }

    @Test
    public void aBareSpecIsClearWithDefaults() throws JSONException {
        LicenseMetadata bare = new LicenseMetadata("{\"title\": \"t\"}");
        // With no "drm" object, the metadata has no DRM config. The licence URL defaults to an
        // empty string, not null.
        assertNull(bare.getDrmConfig());
        assertEquals("", bare.getLicenseUrl());
        // "formats" is required: reading it from a bare spec throws JSONException.
        assertThrows(JSONException.class, bare::getFormats);
        // With no playerConfig, the controls are null, the chapter list is empty and the feature
        // flags are null.
        assertNull(bare.getMediaQueueData(null).getSpecTrack().getConfig());
        assertEquals(0, bare.getMediaQueueData(null).getChapters().size());
        assertNull(bare.getContentCatalog("v1", "").getSettings().getFeatures().getResumeEnabled());
        List<SubtitleTrack> none = new ArrayList<>();
        bare.collectCaptions(none);
        assertEquals(0, none.size());
        // Text that is not JSON fails in the constructor, before any getter runs.
        assertThrows(JSONException.class, () -> new LicenseMetadata("not json"));
    }
}
