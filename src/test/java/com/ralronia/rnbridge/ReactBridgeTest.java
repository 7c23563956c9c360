/*
 * Drives the React Native bridge views and modules through RnHost, which creates views by manager
 * name, sets props, calls native modules and records the events and answers sent to JS. playing
 * creates a view, attaches it at 1280 x 720 and steps the looper until its VdoPlayer is READY. The
 * tests then check four things: that embedInfo loads online and then offline media, that props
 * reach the player and the activity, that TrackSelection and VdoPlayer queries answer from the
 * view's player only once a view exists, and that the plain view does the same as the UI view.
 * download runs a full offline download through OptionsFetcher, VdoDownloadManager and
 * VdoDownloadService so that the offline embedInfo has media to play.
 */
package com.ralronia.rnbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.R;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.download2.DownloadOptions;
import app.download2.DownloadSelection;
import app.download2.ErrorInfo;
import app.download2.OptionsFetcher;
import app.download2.VdoDownloadManager;
import app.media.TrackInfo;
import model.SpecError;
import offline.DownloadSelections;
import stubs.Surfaces;
import testing.PlayerRig;
import testing.RnHost;

@RunWith(RobolectricTestRunner.class)
public class ReactBridgeTest {
    /**
     * Queries of the TrackSelection module; askAll also calls VdoPlayer.getPlaybackPropertiesV2,
     * so a full round gives QUERIES.length + 1 = 8 answers.
     */
    private static final String[] QUERIES = {"getCaptionLanguages", "getVideoQualities",
            "getSelectedCaptionLanguage", "getSelectedVideoQuality", "getSelectedAudioQuality", "getDuration",
            "isAdaptive"};

    /**
     * The online embedInfo map: the otp plus PlayerRig's Base64 playbackInfo for the video id.
     */
    private static JavaOnlyMap online(String videoId) {
        return JavaOnlyMap.of("otp", "otp-123", "playbackInfo", PlayerRig.playbackInfo(videoId));
    }

    /** An RCTVdoPlayerUIView (or RCTVdoPlayerView) made with these props, attached, played to READY. */
    private static VdoPlayerView playing(RnHost host, String manager, Object... props) throws Exception {
        // Props are passed as name, value pairs; the cast holds for both manager names used here,
        // and RCTVdoPlayerUIView yields the VdoPlayerUIView subclass.
        VdoPlayerView view = (VdoPlayerView) host.createView(manager, 7, props);
        host.attach(view, 1280, 720);
        // view.player stays null until the player is initialized, so it is checked before its
        // state.
        host.until(() -> view.player != null && view.player.getPlaybackState() == Player.STATE_READY);
        return view;
    }

    @Test
    public void embedInfoPlaysOnlineAndOfflineAndEventsReachJs() throws Exception {
        RnHost host = new RnHost();
        VdoPlayerView view = playing(host, "RCTVdoPlayerUIView", "embedInfo", online("v1"));
        assertEquals("v1", view.player.getCurrentMedia().mediaId);
        for (String event : new String[]{"onInitializationSuccess", "onLoading", "onTracksChanged", "onLoaded"}) {
            assertTrue(event + " in " + host.js.events, host.got(event));
        }

        download(host, "v1");
        // Marks where the offline load's events begin, so the wait below ignores the onLoaded of
        // the online load.
        int loaded = host.js.events.size();
        // Switching embedInfo to an offline map with the downloaded mediaId reloads the same
        // view's player.
        host.update(view, "embedInfo", JavaOnlyMap.of("offline", true, "mediaId", "v1"));
        // Each JS event is recorded as its name, a space and its payload, hence the startsWith
        // checks.
        host.until(() -> host.js.events.subList(loaded, host.js.events.size()).stream()
                .anyMatch(e -> e.startsWith("onLoaded ") || e.startsWith("onLoadError ")));
        assertFalse(host.js.events.toString(), host.got("onLoadError"));
        assertEquals("v1", view.player.getCurrentMedia().mediaId);
        // A duration over 2000 ms shows that the downloaded media itself loaded, not just the
        // request.
        assertTrue(view.player.getDuration() > 2000);
    }

    @Test
    public void propsActOnThePlayerAndTheScreen() throws Exception {
        RnHost host = new RnHost();
        VdoPlayerUIView view = (VdoPlayerUIView) playing(host, "RCTVdoPlayerUIView", "embedInfo", online("v1"));
        VdoPlayer player = view.player;
        // Gives the view a surface; the wait that follows needs the player to report a video size.
        Surfaces.give(view);
        host.until(() -> player.getVideoSize() != null);
        host.update(view, "playWhenReady", false);
        assertFalse(player.getPlayWhenReady());

        // One update can carry several props; seek is in ms, so the position reads 2000 right
        // after.
        host.update(view, "seek", 2000, "playbackSpeed", 1.5);
        assertEquals(2000, player.getCurrentTime());
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);
        host.until(() -> host.got("onPlaybackSpeedChanged"));

        // Takes the French caption track and the second video track from the player's available
        // tracks.
        TrackInfo french = track(player.getTracks(), 3, "fr");
        TrackInfo lowest = PlayerRig.ofType(player.getTracks(), 2).get(1);
        // Prop maps name a track by its id and its type (2 video, 3 text).
        host.update(view, "captionLanguage", JavaOnlyMap.of("id", french.id, "type", 3),
                "videoQuality", JavaOnlyMap.of("id", lowest.id, "type", 2));
        host.until(() -> track(player.getCurrentTracks(), 3, "fr") != null
                && PlayerRig.ofType(player.getCurrentTracks(), 2).equals(List.of(lowest)));
        // Picking one video quality turns adaptive off.
        assertFalse(view.adaptive);
        // disableCaptions removes every text track from the current selection, which the wait
        // below checks.
        host.update(view, "disableCaptions", 1);
        host.until(() -> PlayerRig.ofType(player.getCurrentTracks(), 3).isEmpty());

        // The video view is the child fragment at R.id.playerFragment; surfaceWidth measures its
        // first child.
        View video = view.fragment.getChildFragmentManager().findFragmentById(R.id.playerFragment).requireView();
        // In the default mode the surface fits the 1000 px width; zoom fills the player instead,
        // so the surface grows wider than it.
        assertEquals(1000, surfaceWidth(video));
        host.update(view, "resizeMode", "zoom");
        assertTrue(surfaceWidth(video) > 1000);

        host.update(view, "fullscreen", true);
        assertTrue(host.js.events.contains("onFullscreenChange {fullscreen=true}"));
        // Fullscreen reports the change to JS and asks the host activity for sensor landscape;
        // backpressCalled then leaves fullscreen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        host.update(view, "backpressCalled", 1);
        assertTrue(host.js.events.contains("onFullscreenChange {fullscreen=false}"));

        host.update(view, "playWhenReady", true);
        assertTrue(player.getPlayWhenReady());
        // JS clears a prop: React sets it to null
        host.update(view, "keyDownEvent", null);
    }

    /** The width the video's surface takes in a 1000 x 1000 player. */
    private static int surfaceWidth(View video) {
        // Both dimensions are EXACTLY 1000, so the child's width depends only on the resize mode
        // and the video's aspect.
        video.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        return ((ViewGroup) video).getChildAt(0).getMeasuredWidth();
    }

    /**
     * Returns the first track of the type with that language, or null, which the wait in
     * propsActOnThePlayerAndTheScreen treats as not yet selected.
     */
    private static TrackInfo track(TrackInfo[] tracks, int type, String language) {
        for (TrackInfo t : PlayerRig.ofType(tracks, type)) {
            if (language.equals(t.language)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void queriesAnswerWithTheLoadedVideoOnlyOnceThereIsAView() throws Exception {
        RnHost host = new RnHost();
        // Every query is asked before any view exists, and a second of looper time passes with no
        // answer.
        askAll(host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.js.answers.isEmpty());

        // playWhenReady false leaves the player READY but paused.
        VdoPlayerView view = playing(host, "RCTVdoPlayerUIView", "embedInfo", online("v1"), "playWhenReady", false);
        answersMatchThePlayer(host, view);
    }

    @Test
    public void plainPlayerViewPlaysAndAnswers() throws Exception {
        RnHost host = new RnHost();
        VdoPlayerView view = playing(host, "RCTVdoPlayerView", "embedInfo", online("v1"));
        // RCTVdoPlayerView yields exactly the base class, not the UI subclass.
        assertEquals(VdoPlayerView.class, view.getClass());
        assertTrue(host.got("onLoaded"));
        answersMatchThePlayer(host, view);
    }

    private static void askAll(RnHost host) throws Exception {
        for (String query : QUERIES) {
            host.call("TrackSelection", query);
        }
        host.call("VdoPlayer", "getPlaybackPropertiesV2");
    }

    /** Each query's answer holds what the view's player says. */
    private static void answersMatchThePlayer(RnHost host, VdoPlayerView view) throws Exception {
        askAll(host);
        // Answers arrive as the looper runs; one answer per call is expected.
        host.until(() -> host.js.answers.size() == QUERIES.length + 1);
        VdoPlayer player = view.player;
        // Languages and heights come back in track order, en, fr and 180, 90; heights are doubles
        // because toHashMap turns numbers into Double.
        assertEquals(List.of("en", "fr"), column(first(host, "getCaptionLanguages"), "language"));
        assertEquals(List.of(180.0, 90.0), column(first(host, "getVideoQualities"), "height"));
        TrackInfo[] selected = player.getCurrentTracks();
        assertEquals(PlayerRig.ofType(selected, 3).get(0).language,
                ((ReadableMap) first(host, "getSelectedCaptionLanguage")).getString("language"));
        assertEquals(PlayerRig.ofType(selected, 2).get(0).id,
                ((ReadableMap) first(host, "getSelectedVideoQuality")).getInt("id"));
        assertEquals(PlayerRig.ofType(selected, 1).get(0).id,
                ((ReadableMap) first(host, "getSelectedAudioQuality")).getInt("id"));
        // The duration answer is a double in ms.
        assertEquals(3000.0, first(host, "getDuration"));
        assertEquals(true, first(host, "isAdaptive"));
        ReadableMap properties = (ReadableMap) first(host, "getPlaybackPropertiesV2");
        assertEquals(player.getDuration(), properties.getDouble("duration"), 0);
        assertEquals(player.getPlayWhenReady(), properties.getBoolean("playWhenReady"));
    }

    private static Object first(RnHost host, String query) {
        // Takes the first value of the query's answer array.
        return host.js.answer(query)[0];
    }

    /** The values under key of an answered array of maps. */
    private static List<Object> column(Object answer, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < ((ReadableArray) answer).size(); i++) {
            values.add(((ReadableArray) answer).getMap(i).toHashMap().get(key));
        }
        return values;
    }

    /** Downloads one video and one audio track of the video, as a host does (issue 6). */
    private static void download(RnHost host, String videoId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<DownloadOptions> options = new ArrayList<>();
        // fetchOptions answers through the callback as the looper runs; the null third argument is
        // passed as is, and a SpecError fails the test at once.
        new OptionsFetcher(app).fetchOptions("otp-123", PlayerRig.playbackInfo(videoId), null,
                new OptionsFetcher.Callback() {
                    public void onOptionsReceived(DownloadOptions received) {
                        options.add(received);
                    }

                    public void onOptionsNotReceived(SpecError error) {
                        throw new AssertionError(error.errorMsg);
                    }
                });
        host.until(() -> !options.isEmpty());
        TrackInfo[] tracks = options.get(0).tracks;
        // Picks the first video track (type 2) and the first audio track (type 1) by index;
        // indexOf gives -1 when the type is missing.
        int[] picked = {indexOf(tracks, 2), indexOf(tracks, 1)};
        List<String> completed = new ArrayList<>();
        // the device's network is validated internet, which downloads ask for
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        // The listener records completed ids; onFailed throws, so a failed download fails the test
        // from inside the callback.
        manager.addListener(new VdoDownloadManager.DownloadListener() {
            public void onQueued(String id, ErrorInfo info) {
            }

            public void onChanged(String id, ErrorInfo info) {
            }

            public void onCompleted(String id, ErrorInfo info) {
                completed.add(id);
            }

            public void onFailed(String id, ErrorInfo info) {
                throw new AssertionError("download failed " + id);
            }

            public void onDeleted(String id) {
            }
        });
        // enqueueClear, with its folder under filesDir/offline, starts the download service by
        // intent.
        manager.enqueueClear(new DownloadSelection.Builder(new DownloadSelections(options.get(0), picked))
                .setDownloadFolder(new File(app.getFilesDir(), "offline").getPath()).build());
        // Robolectric records the startService intent without running the service, so the test
        // waits for it, creates the service and delivers onStartCommand itself so that the
        // download runs.
        host.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(VdoDownloadService.class, start).create().startCommand(0, 1);
        // Completion is reported under the video id.
        host.until(() -> completed.contains(videoId));
    }

    private static int indexOf(TrackInfo[] tracks, int type) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].type == type) {
                return i;
            }
        }
        return -1;
    }
}
