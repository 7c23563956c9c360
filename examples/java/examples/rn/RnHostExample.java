/*
 * Exercises the player's React Native bridge under Robolectric through the RnHost helper. It
 * prints the modules, view managers and direct events. It then creates a player view from props,
 * as JSX would, attaches it at 1280x720 and waits until loading succeeds or fails. Next it calls
 * each track query, changes caption language, speed and position through props, waits for the
 * tracks to change, and asks for playback properties. Finally it prints every event and callback
 * the JS side received. Each wait depends on the counts of answers and events collected in
 * host.js.
 */
package examples.rn;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PlayerRig;
import testing.RnHost;

/**
 * The React Native host's part on this machine (README "React Native example"): the package's
 * modules and view managers made as RN makes them, an RCTVdoPlayerUIView made and given props
 * through its manager and attached to the activity, the modules called with callbacks; prints what
 * the JS side receives. Runs only when named:
 * mvn -B test -Dtest=RnHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RnHostExample {
    /**
     * Each name is called once on the TrackSelection module; the wait after the calls expects
     * exactly this many answers.
     */
    private static final String[] QUERIES = {"getCaptionLanguages", "getVideoQualities",
            "getSelectedCaptionLanguage", "getSelectedVideoQuality", "getSelectedAudioQuality", "getDuration",
            "isAdaptive"};

    @Test
    public void run() throws Exception {
        RnHost host = new RnHost();
        System.out.println("native modules: " + host.modules.keySet());
        System.out.println("view managers: " + host.managers.keySet());
        System.out.println("direct events: "
                + host.managers.get("RCTVdoPlayerUIView").getExportedCustomDirectEventTypeConstants().keySet());

        // <VdoPlayerUIView embedInfo={{otp, playbackInfo}} playWhenReady={false} />
        View view = host.createView("RCTVdoPlayerUIView", 11,
                "embedInfo", JavaOnlyMap.of("otp", "otp-123", "playbackInfo", PlayerRig.playbackInfo("v1")),
                "playWhenReady", false);
        // Attaching gives the view a size and a window, so the player inside it can lay out and
        // load.
        host.attach(view, 1280, 720);
        // Either event ends the wait, so the run continues even when loading fails.
        host.until(() -> host.got("onLoaded") || host.got("onLoadError"));

        for (String query : QUERIES) {
            host.call("TrackSelection", query);
        }
        // With seven queries, the wait ends when seven callbacks have arrived.
        host.until(() -> host.js.answers.size() == QUERIES.length);

        // JS picks the second caption language it was given, changes speed and position, asks again
        ReadableArray languages = (ReadableArray) host.js.answer("getCaptionLanguages")[0];
        // Events that arrived before this point are skipped when looking for the onTracksChanged
        // caused by the prop update.
        int events = host.js.events.size();
        // getMap(1) needs at least two caption languages in the first getCaptionLanguages answer.
        host.update(view, "captionLanguage", languages.getMap(1), "playbackSpeed", 1.5, "seek", 1000);
        host.until(() -> host.js.events.subList(events, host.js.events.size()).stream()
                .anyMatch(e -> e.startsWith("onTracksChanged")));
        host.update(view, "playbackProperties", 1);
        host.call("TrackSelection", "getSelectedCaptionLanguage");
        host.call("VdoPlayer", "getPlaybackPropertiesV2");
        // Two more callbacks are expected, the caption query and getPlaybackPropertiesV2, making
        // nine in all, plus an onPlaybackProperties event.
        host.until(() -> host.js.answers.size() == QUERIES.length + 2 && host.got("onPlaybackProperties"));

        System.out.println("-- events JS received");
        host.js.events.forEach(e -> System.out.println("  " + e));
        System.out.println("-- callbacks JS received");
        host.js.answers.forEach(a -> System.out.println("  " + a));
    }
}
