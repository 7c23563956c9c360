/*
 * Drives the example host activity under Robolectric with a paused main looper. It waits until the
 * player reports STATE_READY, lets playback run for a while, clicks the control view, then draws
 * the decor view into a bitmap and saves it as a PNG. Events is both the listener that records
 * each callback as a short text line and the helper that advances the main looper. The player's
 * thread posts work to that looper, and nothing there runs unless the test idles it. Events.start
 * must run before until or idle, since it sets up the services and the activity.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Player;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.player.VdoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.media.TrackInfo;
import app.playback.PlayRequest;
import model.SpecError;
import testing.PlayerRig;
import stubs.Decoders;
import stubs.StandIns;

/**
 * Runs the example host app on this machine (README "Example host app"): Robolectric with the
 * stand-ins, the player's events printed, and a screenshot of the screen drawn in Robolectric's
 * native graphics mode to target/example-screen.png. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenExample {

    @Test
    public void run() throws Exception {
        Events events = new Events(System.out);
        ActivityController<ExampleHostActivity> host = Events.start(null, events);
        // STATE_READY arrives through onPlayerStateChanged, which sets events.state; until keeps
        // stepping the looper until then.
        events.until(() -> events.state == Player.STATE_READY);
        // 1500 ms of looper clock at 10 ms a step is 150 steps, each followed by a 2 ms real
        // sleep.
        events.idle(1500);
        host.get().playerFragment.requireView().findViewById(com.ralronia.aegis.R.id.vdoPlayerControlView)
                .performClick();
        // Idling after the click lets the work the click posted run before the screen is drawn.
        events.idle(100);
        View screen = host.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so opening the stream fails if no target
        // directory exists there.
        File file = new File("target/example-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * The player's events, printed (when given a stream) and kept, and a loop that steps the paused
     * main looper while the playback thread posts to it.
     */
    public static final class Events implements VdoPlayer.PlaybackEventListener {
        /**
         * Every callback's line, in arrival order; until passes it to PlayerRig.loopUntil as the
         * text shown when the wait runs out.
         */
        public final List<String> names = new ArrayList<>();
        /**
         * The last state from onPlayerStateChanged; it is 0 until the first callback.
         */
        public int state;
        /**
         * Empty rather than null before the first onTracksChanged, so callers can read its length
         * safely.
         */
        public TrackInfo[] selected = new TrackInfo[0];
        /**
         * With null, events are only recorded in names, not printed.
         */
        private final PrintStream out;

        public Events(PrintStream out) {
            this.out = out;
        }

        /** Starts the stand-ins and the host activity (intent may be null), and listens to its player. */
        public static ActivityController<ExampleHostActivity> start(Intent intent, Events events) throws Exception {
            // These run before the activity is built, so they are already in place when its
            // lifecycle starts the player.
            StandIns.start();
            Decoders.install();
            // what the manifest merger's WorkManager initializer does on a device (no manifest merger here)
            WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
            ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class, intent);
            // The listener is assigned before setup() drives onCreate and onStart, so
            // onInitializationSuccess finds it and adds it to the player.
            host.get().eventListener = events;
            // setup runs the activity through create, start, resume and visible, and returns the
            // same controller.
            return host.setup();
        }

        /** Runs the main looper in 10 ms steps until the condition holds; fails after 10 s. */
        public void until(BooleanSupplier condition) throws InterruptedException {
            PlayerRig.loopUntil(condition, () -> "events " + names);
        }

        /** Runs the main looper for ms of its clock, in steps, so the player thread keeps up. */
        public void idle(long ms) throws InterruptedException {
            // Steps are whole 10 ms slices, rounded up. For example, ms = 15 runs at t = 0 and t =
            // 10, giving 20 ms of looper clock; ms = 0 runs none.
            for (long t = 0; t < ms; t += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // The real 2 ms sleep lets the playback thread, which runs in real time, post its
                // next messages before the next step.
                Thread.sleep(2);
            }
        }

        private void add(String event) {
            names.add(event);
            if (out != null) {
                out.println("player event: " + event);
            }
        }

        @Override
        public void onLoading(PlayRequest request) {
            add("loading " + request.mediaId);
        }

        @Override
        public void onLoadError(PlayRequest request, SpecError error) {
            add("loadError " + error.errorCode + " " + error.errorMsg);
        }

        @Override
        public void onLoaded(PlayRequest request) {
            add("loaded " + request.mediaId);
        }

        @Override
        public void onError(PlayRequest request, SpecError error) {
            add("error " + error.errorCode + " " + error.errorMsg);
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            add("speed " + speed);
        }

        /**
         * Buffer and progress callbacks are left out of names and of the printout.
         */
        @Override
        public void onBufferUpdate(long bufferedPositionMs) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // This is the field that run's until condition reads.
            this.state = state;
            add("state " + state + (playWhenReady ? " playing" : " paused"));
        }

        @Override
        public void onProgress(long positionMs) {
        }

        @Override
        public void onTracksChanged(TrackInfo[] available, TrackInfo[] selected) {
            // Kept so callers can inspect the last selection; the line records only the two
            // counts.
            this.selected = selected;
            add("tracks " + available.length + " available, " + selected.length + " selected");
        }

        @Override
        public void onMediaEnded(PlayRequest request) {
            add("ended");
        }
    }
}
