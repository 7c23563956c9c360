/*
 * Drives VdoPlayer through PlayerRig under Robolectric. Each test loads a PlayRequest from
 * PlayerRig.request, waits with until for what the rig has recorded, then checks the player and
 * the rig's captures: event names, available, selected and current tracks, progress, speed and
 * errors. Results arrive asynchronously, so nearly every check is preceded by a wait. The tests
 * cover plain and "hlse" loads, playback control and release, track choices and what the next load
 * keeps of them, caption search, the saved seek position, metadata and DRM load errors, and
 * restoring a request into a recreated view.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.captions.Caption;
import app.captions.CaptionLoadListener;
import app.download.KeyStore;
import app.hls.ErrorCodes;
import app.media.TrackInfo;
import app.playback.PlayRequest;
import stubs.WidevineDrm;
import testing.PlayerRig;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerTest {

    /**
     * Returns the languages of the type-3 tracks in array order. Callers compare the result with
     * List.of, so both order and duplicates count.
     */
    private static List<String> languages(TrackInfo[] tracks) {
        List<String> list = new ArrayList<>();
        for (TrackInfo t : PlayerRig.ofType(tracks, 3)) {
            list.add(t.language);
        }
        return list;
    }

    @Test
    public void loadsClearDashWithTracksAndCaptions() throws Exception {
        PlayerRig rig = new PlayerRig();
        PlayRequest request = PlayerRig.request("v1").build();
        rig.load(request);
        // The tracks event is awaited last, so by then loading and loaded have both been recorded.
        rig.until(() -> rig.events.contains("tracks"));

        // Loading is reported before anything else, and it carries the very request passed in, not
        // a copy.
        assertEquals("loading", rig.events.get(0));
        assertSame(request, rig.loading);
        assertTrue(rig.events.contains("loaded"));
        assertEquals(Player.STATE_READY, rig.player.getPlaybackState());
        // Two type-2 tracks and one type-1 track are offered; of the two type-3 languages only en
        // starts selected.
        assertEquals(2, PlayerRig.ofType(rig.available, 2).size());
        assertEquals(1, PlayerRig.ofType(rig.available, 1).size());
        assertEquals(List.of("en", "fr"), languages(rig.available));
        assertEquals(List.of("en"), languages(rig.selected));
        assertEquals("v1", rig.player.getCurrentMedia().mediaId);
    }

    @Test
    public void loadsHlsThroughTheHlsMetaServerWithItsCaptions() throws Exception {
        PlayerRig rig = new PlayerRig();
        // With the track list set to "hlse", the checks below expect a title and a 3000 ms
        // duration in the loaded media.
        rig.load(PlayerRig.request("v1").setTracks(new String[] {"hlse"}).build());
        rig.until(() -> rig.events.contains("tracks"));

        assertEquals("loading", rig.events.get(0));
        assertTrue(rig.events.contains("loaded"));
        assertEquals("Sample one", rig.player.getCurrentMedia().title);
        assertEquals(3000, rig.player.getCurrentMedia().duration);
        assertEquals(List.of("en", "fr"), languages(rig.available));
        assertEquals(2, PlayerRig.ofType(rig.available, 2).size());
    }

    @Test
    public void playsPausesSeeksChangesSpeedRetriesStopsAndReleases() throws Exception {
        PlayerRig rig = new PlayerRig();
        rig.load(PlayerRig.request("v1").build());
        // Waiting for 1000 ms of progress proves playback really advanced, not just that the state
        // turned ready.
        rig.until(() -> rig.progress.stream().anyMatch(p -> p >= 1000));
        // State events are named by the playback state number, 3 being STATE_READY, with + while
        // set to play and - once paused, as the next wait shows.
        assertTrue(rig.events.contains("state3+"));

        rig.player.setPlayWhenReady(false);
        rig.until(() -> rig.events.contains("state3-"));
        assertFalse(rig.player.getPlayWhenReady());
        rig.player.seekTo(500);
        // seekTo updates the current time at once, while a speed change is only seen after the
        // rig's speed callback.
        assertEquals(500, rig.player.getCurrentTime());
        rig.player.setPlaybackSpeed(2f);
        rig.until(() -> rig.speed == 2f);
        assertEquals(2f, rig.player.getPlaybackSpeed(), 0f);

        // retry turns play-when-ready back on even though the player was paused just before.
        rig.player.retry();
        assertTrue(rig.player.getPlayWhenReady());
        rig.player.stop();
        // stop leaves the player unavailable and idle, and it can still be released afterwards.
        assertFalse(rig.player.isAvailable());
        assertEquals(Player.STATE_IDLE, rig.player.getPlaybackState());
        rig.player.release();
        // Events are cleared before the reload so any event after release would show; none comes
        // even after the looper is idled.
        rig.events.clear();
        rig.player.load(PlayerRig.request("v1").build());
        rig.idle();
        assertTrue(rig.events.isEmpty());
    }

    @Test
    public void selectsVideoAndCaptionsOffAndBackAndRemembersThemOnTheNextLoad() throws Exception {
        PlayerRig rig = new PlayerRig();
        // The builder is kept so the second load uses an equal request, with the same player id
        // and autoplay off.
        PlayRequest.Builder request = PlayerRig.request("v1").setCustomPlayerId("p1").setAutoplay(false);
        rig.load(request.build());
        rig.until(() -> rig.events.contains("tracks"));
        // Index 1 is the second entry of each type as offered: the second type-2 track and the fr
        // caption.
        TrackInfo low = PlayerRig.ofType(rig.available, 2).get(1);
        TrackInfo fr = PlayerRig.ofType(rig.available, 3).get(1);

        // A video track and NO_CAPTIONS go in one call, and the wait ends once no type-3 track is
        // current.
        rig.player.setSelectedTracks(new TrackInfo[] {low, TrackInfo.NO_CAPTIONS});
        rig.until(() -> languages(rig.player.getCurrentTracks()).isEmpty());
        assertEquals(List.of(low), PlayerRig.ofType(rig.player.getCurrentTracks(), 2));
        // Only the caption outcome of this pair is checked: fr becomes the current language.
        rig.player.setSelectedTracks(new TrackInfo[] {fr, TrackInfo.NO_VIDEO});
        rig.until(() -> languages(rig.player.getCurrentTracks()).equals(List.of("fr")));

        // the remembered bitrate caps the first selection of the next load; the caption language
        // (written by the host) picks the caption
        RuntimeEnvironment.getApplication().getSharedPreferences("VdoZenPlayerSharedPreference",
                Context.MODE_PRIVATE).edit().putString("captionLanguage", "fr").commit();
        // The preference is committed synchronously so the next load reads it. Clearing selections
        // makes index 0 the first selection of that load.
        rig.selections.clear();
        rig.load(request.build());
        rig.until(() -> !rig.selections.isEmpty());
        // Both values are checked on the very first selection, before anything is chosen on this
        // load.
        assertEquals(List.of(low), PlayerRig.ofType(rig.selections.get(0), 2));
        assertEquals(List.of("fr"), languages(rig.selections.get(0)));
    }

    @Test
    public void searchesTheSelectedCaptionFile() throws Exception {
        PlayerRig rig = new PlayerRig();
        rig.load(PlayerRig.request("v1").setAutoplay(false).build());
        rig.until(() -> rig.events.contains("tracks"));
        List<String> found = new ArrayList<>();
        List<CaptionLoadListener.CaptionError> errors = new ArrayList<>();
        // Results and errors are collected separately so the test can tell which path a search
        // took.
        CaptionLoadListener listener = new CaptionLoadListener() {
            @Override
            public void onCaptionsLoaded(List<? extends Caption> captions) {
                captions.forEach(c -> found.add(c.getText()));
            }

            @Override
            public void onError(CaptionError error) {
                errors.add(error);
            }
        };

        // Upper case still finds the lower-case text, and hits arrive in caption order.
        rig.player.searchCaptions("PATTERN", listener);
        rig.until(() -> !found.isEmpty());
        assertEquals(List.of("The test pattern begins.", "The test pattern ends."), found);
        // With captions off, the next search fails with CAPTION_NOT_SELECTED, and it fails
        // synchronously: the assertion follows without any wait.
        rig.player.setSelectedTracks(new TrackInfo[] {TrackInfo.NO_CAPTIONS});
        rig.until(() -> languages(rig.player.getCurrentTracks()).isEmpty());
        rig.player.searchCaptions("pattern", listener);
        assertEquals(List.of(CaptionLoadListener.CaptionError.CAPTION_NOT_SELECTED), errors);
    }

    @Test
    public void aSeekSavesThePositionOfTheVideo() throws Exception {
        PlayerRig rig = new PlayerRig();
        rig.load(PlayerRig.request("v1").setAutoplay(false).build());
        // Seeking right after load, without waiting for it and with autoplay off, already stores
        // the position for v1 as a string in the pair's first value.
        rig.player.seekTo(2000);
        assertEquals("2000", KeyStore.getInstance(RuntimeEnvironment.getApplication()).getPosition("v1").first);
    }

    @Test
    public void aMetadataFailureIsALoadErrorWithTheMappedCode() throws Exception {
        PlayerRig rig = new PlayerRig();
        // An unknown video id fails the metadata request with code 5122, the message ErrorCodes
        // maps to it, and status 404.
        rig.load(PlayerRig.request("no-such-video").build());
        assertEquals(5122, rig.error.errorCode);
        assertEquals(ErrorCodes.getMessage(5122), rig.error.errorMsg);
        assertEquals(404, rig.error.statusCode);

        // The error is reset between loads so each check sees only that load's error.
        rig.error = null;
        rig.load(PlayerRig.request("v1").setOtp("").build());
        // The same code comes with a different status, so the status is what tells these failures
        // apart. No loaded event is recorded.
        assertEquals(5122, rig.error.errorCode);
        assertEquals(401, rig.error.statusCode);
        assertFalse(rig.events.contains("loaded"));

        // stopped after the failure is posted, before it is delivered: it still reaches the host
        rig.error = null;
        // The player is called directly, and the main looper is stepped by hand instead of through
        // the rig.
        rig.player.load(PlayerRig.request("no-such-video").build());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Up to 5000 sleeps of 2 ms, about 10 s, waiting for a task to be posted from another
        // thread; the loop ends early once a task is queued.
        for (int i = 0; main.isIdle() && i < 5000; i++) {
            Thread.sleep(2);
        }
        // runOneTask runs only the first queued task, leaving any later ones for the idle after
        // stop.
        main.runOneTask();
        rig.player.stop();
        main.idle();
        assertEquals(5122, rig.error.errorCode);
    }

    /** A Widevine video opens a DRM session; the licence server's refusal is the load error. */
    @Test
    @Config(shadows = WidevineDrm.class)
    public void aDrmVideoAsksTheLicenceServerAndItsRefusalIsALoadError() throws Exception {
        PlayerRig rig = new PlayerRig();
        rig.load(PlayerRig.request("drm1").build());
        rig.until(() -> rig.error != null);
        // Tracks are recorded before the licence refusal, and loadError is the final event.
        assertTrue(rig.events.contains("tracks"));
        assertEquals("loadError", rig.events.get(rig.events.size() - 1));
        // Code 2023 and the message come from the DRM shadow installed by the Config annotation.
        assertEquals(2023, rig.error.errorCode);
        assertEquals("no Widevine licence can be issued for drm1 here", rig.error.errorMsg);
    }

    @Test
    public void aNewViewResumesThePackedRequest() throws Exception {
        PlayerRig rig = new PlayerRig();
        PlayRequest request = PlayerRig.request("v1").setAutoplay(false).build();
        rig.load(request);
        rig.until(() -> rig.events.contains("tracks"));
        // Picks the second type-3 track (fr) and speed 1.5 so the recreated view has something to
        // restore.
        rig.player.setSelectedTracks(new TrackInfo[] {PlayerRig.ofType(rig.available, 3).get(1)});
        rig.player.setPlaybackSpeed(1.5f);
        rig.until(() -> rig.speed == 1.5f && languages(rig.player.getCurrentTracks()).equals(List.of("fr")));

        rig.events.clear();
        // Recreating the view makes the player unavailable at once; it then reloads the same
        // request object with restored set.
        rig.recreateView();
        assertFalse(rig.player.isAvailable());
        rig.until(() -> rig.events.contains("loaded") && rig.events.contains("tracks"));
        assertSame(request, rig.loading);
        assertTrue(rig.restored);
        // Speed and the paused state carry over along with the caption.
        assertEquals(1.5f, rig.player.getPlaybackSpeed(), 0f);
        assertFalse(rig.player.getPlayWhenReady());
        rig.until(() -> languages(rig.player.getCurrentTracks()).equals(List.of("fr")));

        // captions turned off stay off on the next view
        rig.player.setSelectedTracks(new TrackInfo[] {TrackInfo.NO_CAPTIONS});
        rig.until(() -> languages(rig.player.getCurrentTracks()).isEmpty());
        rig.events.clear();
        rig.recreateView();
        rig.until(() -> rig.events.contains("loaded") && rig.events.contains("tracks"));
        // Idling lets any late selection run, so an empty list here means the captions really
        // stayed off.
        rig.idle();
        assertEquals(List.of(), languages(rig.player.getCurrentTracks()));
    }
}
