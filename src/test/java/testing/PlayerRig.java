/*
 * Builds one player setup per test. The constructor starts StandIns, installs Decoders, sets up a
 * FragmentActivity, adds the fragment and calls initialize with the rig as listener. The VdoPlayer
 * must arrive through onInitializationSuccess during that call, before the playback listener is
 * added. The callbacks append to events and keep the latest request, error, tracks and speed,
 * while until and loopUntil step the paused main looper until a condition holds.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.media.TrackInfo;
import app.playback.PlayRequest;
import model.SpecError;
import stubs.Decoders;
import stubs.StandIns;

/**
 * Test rig: the stand-ins, a FragmentActivity holding a VdoPlayerSupportFragment, the VdoPlayer it
 * hands out, a listener that records every event, and a loop that steps the paused main looper.
 */
public final class PlayerRig implements PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener {
    public final ActivityController<FragmentActivity> activity;
    public final VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
    /**
     * Set by onInitializationSuccess; recreateView replaces it with whatever the fragment hands
     * out then.
     */
    public VdoPlayer player;
    /**
     * wasRestored from the latest initialization.
     */
    public boolean restored;
    /** Event names in order: loading, loadError, loaded, error, speed, state, tracks, ended. */
    public final List<String> events = new ArrayList<>();
    /**
     * Positions from onProgress, in ms, in arrival order.
     */
    public final List<Long> progress = new ArrayList<>();
    /**
     * Every selected-track array in order, for tests that check how the selection changed.
     */
    public final List<TrackInfo[]> selections = new ArrayList<>();
    public PlayRequest loading;
    /**
     * The error of the latest loadError or error event; load stops waiting as soon as it is set.
     */
    public SpecError error;
    public TrackInfo[] available = new TrackInfo[0];
    public TrackInfo[] selected = new TrackInfo[0];
    public float speed;

    public PlayerRig() throws Exception {
        StandIns.start();
        Decoders.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment at once, so its view exists before initialize.
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        fragment.initialize(this);
        // Relies on initialize having already called onInitializationSuccess, which sets player.
        player.addPlaybackEventListener(this);
    }

    /** A playbackInfo: Base64 of {"videoId": id}. */
    public static String playbackInfo(String videoId) {
        // The id is inserted unescaped, so v1 gives {"videoId":"v1"} before encoding; NO_WRAP
        // keeps the Base64 on one line.
        String json = "{\"videoId\":\"" + videoId + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** An online request for a stand-in video, with an otp. */
    public static PlayRequest.Builder request(String videoId) {
        return new PlayRequest.Builder().setOtp("otp-123").setPlaybackInfo(playbackInfo(videoId));
    }

    /** Loads the request and runs the main looper until the first ready state or a load error. */
    public void load(PlayRequest request) {
        player.load(request);
        // It also stops on an error, so a failing load returns instead of timing out; callers
        // check error.
        until(() -> events.contains("loaded") || error != null);
    }

    /** Runs the main looper in 10 ms steps until the condition holds; fails after 10 s. */
    public void until(BooleanSupplier condition) {
        loopUntil(condition, () -> "events " + events + ", error " + error);
    }

    /**
     * Steps the paused main looper 10 ms of its clock at a time, with 2 ms of real time for the
     * playback thread between steps, until the condition holds; after 10 s it fails with the given
     * state.
     */
    public static void loopUntil(BooleanSupplier condition, Supplier<String> state) {
        // The deadline is wall-clock time, while each step moves the looper's clock 10 ms: about
        // 12 ms of real time per step gives roughly 800 steps, or 8 s of looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; " + state.get());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep lets the playback thread, which runs outside the paused looper,
                // post its messages.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for half a second of its clock. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Destroys the fragment's view and makes a new one (detach, attach), as a host's configuration
     * change does, then asks the fragment for its player again.
     */
    public void recreateView() {
        // Two separate commits: detach destroys the view and attach creates it again.
        activity.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // The listener callbacks refill player and restored.
        fragment.initialize(this);
    }

    /** Whether a live thread of the JVM has this name. */
    public static boolean threadAlive(String name) {
        // Matches whole names of live threads only.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().equals(name));
    }

    /** The tracks of one type (1 audio, 2 video, 3 text). */
    public static List<TrackInfo> ofType(TrackInfo[] tracks, int type) {
        List<TrackInfo> list = new ArrayList<>();
        for (TrackInfo t : tracks) {
            if (t.type == type) {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
        this.player = player;
        restored = wasRestored;
    }

    @Override
    public void onInitializationFailure(PlayerHost host, SpecError error) {
        // If this happens during initialize in the constructor, constructing the rig fails.
        throw new AssertionError("no player: " + error);
    }

    @Override
    public void onLoading(PlayRequest request) {
        events.add("loading");
        loading = request;
    }

    @Override
    public void onLoadError(PlayRequest request, SpecError error) {
        failed("loadError", error);
    }

    @Override
    public void onLoaded(PlayRequest request) {
        events.add("loaded");
    }

    @Override
    public void onError(PlayRequest request, SpecError error) {
        failed("error", error);
    }

    /**
     * Both error callbacks share this, so the wait in load sees error set.
     */
    private void failed(String event, SpecError error) {
        events.add(event);
        this.error = error;
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        events.add("speed");
        this.speed = speed;
    }

    @Override
    public void onBufferUpdate(long bufferedPositionMs) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // For example, playWhenReady true with state 3 records "state3+".
        events.add("state" + state + (playWhenReady ? "+" : "-"));
    }

    @Override
    public void onProgress(long positionMs) {
        progress.add(positionMs);
    }

    @Override
    public void onTracksChanged(TrackInfo[] available, TrackInfo[] selected) {
        // Keeps only the latest arrays here; selections keeps the history.
        events.add("tracks");
        this.available = available;
        this.selected = selected;
        selections.add(selected);
    }

    @Override
    public void onMediaEnded(PlayRequest request) {
        events.add("ended");
    }
}
