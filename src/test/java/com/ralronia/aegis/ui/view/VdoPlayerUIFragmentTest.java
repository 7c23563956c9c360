/*
 * Opens the player fragment inside ExampleHostActivity under Robolectric and works its controls
 * the way a user would. It covers time labels, play and pause from the button and the media
 * session with audio focus, seeking and chapter markers on the seek bar, fullscreen, the settings
 * menu, drag and tap seeks, pinch zoom, and picture-in-picture. Each test begins with open, which
 * starts the host with a player id and waits on the shared Events recorder for READY; the other
 * helpers use the host, fragment and controls it sets. Touches are built as MotionEvents, menu
 * rows are picked by label text, and the media session is reached by reflection because the
 * fragment does not expose it.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

import app.offline.ui.TrackSelectionDialog;
import app.playback.util.PlaybackUtils;
import examples.ExampleHostActivity;
import examples.PlayerScreenExample.Events;
import stubs.Surfaces;
import testing.PlayerRig;

/** The player screen as the example host app shows it, playing the stand-in video v1. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerUIFragmentTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh recorder. It is handed to the
     * host on start and collects its state, names and selections.
     */
    private final Events events = new Events(null);
    /**
     * Set by open; every other helper assumes open ran first.
     */
    private ActivityController<ExampleHostActivity> host;
    private VdoPlayerUIFragment fragment;
    private VdoPlayerControlView controls;

    private void open(String playerId) throws Exception {
        // A null player id opens the default player; p1 is the one with chapters.
        host = Events.start(new Intent().putExtra("playerId", playerId), events);
        fragment = host.get().playerFragment;
        controls = fragment.requireView().findViewById(R.id.vdoPlayerControlView);
        // Waiting for READY means the video is loaded before any control is touched.
        events.until(() -> events.state == Player.STATE_READY);
    }

    /**
     * The generic return is unchecked, so a wrong type only fails with ClassCastException where
     * the result is used.
     */
    private <T extends View> T view(int id) {
        return host.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A device's SurfaceView makes its surface when shown, Robolectric's does not: one is handed over. */
    private void giveSurface() throws Exception {
        // The surface is given before play is set so a video size can be reported; the wait ends
        // once getVideoSize is not null.
        Surfaces.give(fragment.requireView());
        host.get().player.setPlayWhenReady(true);
        events.until(() -> host.get().player.getVideoSize() != null);
    }

    /**
     * Searches depth-first with the root included, returning the first match in child order, or
     * null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TrackSelectionDialog menu() throws Exception {
        // The dialog is shown through a fragment transaction, so the looper runs for 50 ms first.
        // The result is null when no menu is open.
        events.idle(50);
        return (TrackSelectionDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(TrackSelectionDialog.class.getName());
    }

    /** Taps the row of the open menu whose label starts with the text. */
    private void choose(String label) throws Exception {
        RecyclerView rows = menu().requireView().findViewById(R.id.recycler_view);
        // A RecyclerView has no row children until it is measured and laid out. It gets an exact
        // 320 px width, an unspecified height (spec 0) and 2000 px of layout, so every row is
        // bound.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 320, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first TextView in a row, searched depth-first, is taken as its label.
            String row = ((TextView) find(rows.getChildAt(i), TextView.class)).getText().toString();
            labels.add(row);
            // This is a prefix match and the first row wins, so a prefix shared by two rows taps
            // the upper one.
            if (row.startsWith(label)) {
                rows.getChildAt(i).performClick();
                events.idle(50);
                return;
            }
        }
        // The failure lists every label seen, so a renamed row is easy to spot.
        throw new AssertionError("no row " + label + " in " + labels);
    }

    private void touch(View view, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // Coordinates come in x, y pairs, one pair per pointer, with ids 0, 1 and so on. pinch
        // passes four values for two pointers, and an odd last value is dropped.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now. The trailing arguments are meta state, button
        // state, x and y precision, device id, edge flags, source and flags, all 0 except the two
        // precisions of 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because obtain takes it from a shared pool.
        event.recycle();
    }

    @Test
    public void opensAndShowsTheLoadedVideoInItsControls() throws Exception {
        open(null);
        assertTrue(events.names.contains("loaded v1"));
        // The controller starts hidden, and a tap on the view shows it.
        assertFalse(controls.isControllerShowing());
        controls.performClick();
        assertTrue(controls.isControllerShowing());
        assertEquals(View.VISIBLE, view(R.id.play_pause_button).getVisibility());
        // The label is formatted by PlaybackUtils from the player's duration, which for v1 gives
        // 00:03.
        assertEquals(PlaybackUtils.INSTANCE.formatTimeMillis((int) host.get().player.getDuration()),
                text(R.id.duration_text));
        assertEquals("00:03", text(R.id.duration_text));
        // Playback may have moved on, so only the first digits of the position are fixed.
        assertTrue(text(R.id.position_text).startsWith("00:0"));
    }

    @Test
    public void playsAndPausesFromTheControlAndTheMediaSessionWithAudioFocus() throws Exception {
        open(null);
        VdoPlayer player = host.get().player;
        ShadowAudioManager audio = shadowOf((AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE));
        // Opening requested audio focus; the request is kept to compare with the one abandoned at
        // the end.
        AudioFocusRequest focus = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertNotNull(focus);
        controls.performClick();
        // The video autoplays, so the first tap pauses it.
        view(R.id.play_pause_button).performClick();
        events.idle(50);
        assertFalse(player.getPlayWhenReady());
        // Play and pause through the session drive the same player as the button.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.getPlayWhenReady());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.getPlayWhenReady());
        view(R.id.play_pause_button).performClick();
        events.idle(50);
        assertTrue(player.getPlayWhenReady());
        // Pausing never abandons focus; that only happens once the host stops.
        assertNull(audio.getLastAbandonedAudioFocusRequest());

        // a new load makes a new session and releases the old one, which no longer drives the player
        MediaSessionCompat first = session();
        player.load(PlayerRig.request("v1").build());
        // The reload is known to be done when loaded v1 has been recorded a second time.
        events.until(() -> Collections.frequency(events.names, "loaded v1") == 2);
        assertNotSame(first, session());
        // The old session was released, so its pause leaves the player playing.
        mediaButton(first, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(player.getPlayWhenReady());
        // Stopping the host gives up the very focus request made on open.
        host.pause().stop();
        assertSame(focus, audio.getLastAbandonedAudioFocusRequest());
    }

    private MediaSessionCompat session() throws Exception {
        // The field is looked up by name, so renaming mediaSession breaks this helper.
        Field field = VdoPlayerUIFragment.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        return (MediaSessionCompat) field.get(fragment);
    }

    private void mediaButton(int keyCode) throws Exception {
        mediaButton(session(), keyCode);
    }

    /** What the system does with a media button: the key goes to the session's callback. */
    private void mediaButton(MediaSessionCompat compat, int keyCode) throws Exception {
        // The compat session wraps a framework MediaSession. Its internal mCbStub is the binder
        // stub the system calls, so invoking its onMediaButton takes the same route as a real
        // button press.
        MediaSession session = (MediaSession) compat.getMediaSession();
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Method onMediaButton = stub.getType().getMethod("onMediaButton", String.class, int.class, int.class,
                Intent.class, int.class, ResultReceiver.class);
        onMediaButton.setAccessible(true);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The caller is named system, with zero pid, uid and sequence number and no result
        // receiver; only the key event in the intent drives the callback.
        onMediaButton.invoke(stub.get(session), "system", 0, 0, intent, 0, null);
        // The callback is handled on the main looper, so the looper is idled before anything is
        // checked.
        events.idle(50);
    }

    @Test
    public void seeksWithTheSeekBarAndMarksTheChaptersOfItsPlayer() throws Exception {
        open("p1");
        VdoPlayer player = host.get().player;
        // Pausing keeps the position where the tap puts it.
        player.setPlayWhenReady(false);
        controls.performClick();
        events.idle(50);
        CustomAppCompatSeekbar bar = view(R.id.seek_bar);
        // The track runs between the paddings. A tap at two thirds of it on the 3000 ms video is
        // 2000 ms, checked within 50 ms.
        float start = bar.getPaddingStart();
        float width = bar.getWidth() - start - bar.getPaddingEnd();
        touch(bar, MotionEvent.ACTION_DOWN, start + width * 2 / 3, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, start + width * 2 / 3, bar.getHeight() / 2f);
        events.idle(100);
        assertEquals(2000, player.getCurrentTime(), 50);
        // p1's chapters start at 0, 1 and 2 s of the 3 s video
        MarkerCanvas canvas = new MarkerCanvas(((BitmapDrawable) bar.getResources()
                .getDrawable(R.drawable.seekbarMarker, null)).getBitmap());
        // Drawing the bar onto this canvas records where each marker bitmap lands.
        bar.draw(canvas);
        assertEquals(3, canvas.markers.size());
        for (int i = 0; i < 3; i++) {
            // Marker i sits i thirds along the track. For the chapters at 0, 1 and 2 s that is
            // start, start + width/3 and start + 2·width/3, each within 1 px.
            assertEquals(start + width * i / 3, canvas.markers.get(i), 1);
        }
    }

    /** Keeps the x of each chapter marker (the marker drawable's bitmap) drawn on it. */
    private static final class MarkerCanvas extends Canvas {
        /**
         * Holds the x positions of the markers in drawing order.
         */
        final List<Float> markers = new ArrayList<>();
        /**
         * Holds the x value pushed by each save, popped again by restore.
         */
        private final Deque<Float> saved = new ArrayDeque<>();
        private final Bitmap marker;
        /**
         * Running horizontal translation; vertical moves are not tracked.
         */
        private float x;

        MarkerCanvas(Bitmap marker) {
            this.marker = marker;
        }

        @Override
        public int save() {
            // Returns the depth after the push, which restoreToCount takes as the level to unwind
            // to.
            saved.push(x);
            return saved.size();
        }

        @Override
        public void restoreToCount(int count) {
            // Pops while the depth is at least count, which also undoes the save that returned
            // count. For example, with x 0: save (1), translate 10, save (2), translate 5 gives x
            // 15, and restoreToCount(1) pops 10 then 0, leaving x 0.
            while (saved.size() >= count) {
                x = saved.pop();
            }
        }

        @Override
        public void restore() {
            // An unbalanced restore throws NoSuchElementException from the empty deque.
            x = saved.pop();
        }

        @Override
        public void translate(float dx, float dy) {
            x += dx;
        }

        // Robolectric's legacy graphics draw a BitmapDrawable at the translated origin, where the
        // seek bar centres the marker's bounds; a device draws it into those bounds
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            if (isMarker(bitmap)) {
                markers.add(x);
            }
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            if (isMarker(bitmap)) {
                // Drawn into bounds, so the marker's x is the translation plus the centre of those
                // bounds.
                markers.add(x + dst.centerX());
            }
        }

        private boolean isMarker(Bitmap bitmap) {
            // Markers are told apart by size alone, so any other bitmap of the same size would
            // also count.
            return bitmap.getWidth() == marker.getWidth() && bitmap.getHeight() == marker.getHeight();
        }
    }

    @Test
    public void entersAndExitsFullscreenAndTellsTheHost() throws Exception {
        open(null);
        List<Boolean> told = new ArrayList<>();
        // Records every fullscreen change in order.
        fragment.setFullscreenListener(fullscreen -> told.add(fullscreen));
        // before the video size is known: fullscreen without an orientation
        fragment.enterFullscreen();
        fragment.exitFullscreen();
        // Both changes are reported even though no orientation is set yet.
        assertEquals(List.of(true, false), told);
        told.clear();
        // Now the video size is known, so entering fullscreen also sets an orientation.
        giveSurface();
        View container = view(R.id.controlsContainer);
        controls.performClick();
        view(R.id.fullscreen_button).performClick();
        assertTrue(told.get(0));
        // In fullscreen the controls container is moved so its grandparent is the window's content
        // view.
        assertSame(host.get().findViewById(android.R.id.content), container.getParent().getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.get().getRequestedOrientation());
        fragment.exitFullscreen();
        // Exiting puts the container back directly inside fullscreenContainer.
        assertSame(host.get().findViewById(R.id.fullscreenContainer), container.getParent());
        fragment.enterFullscreen();
        // Back while in fullscreen leaves it and reports false, just as exitFullscreen does.
        fragment.handleBackPress();
        assertEquals(List.of(true, false, true, false), told);
        assertSame(host.get().findViewById(R.id.fullscreenContainer), container.getParent());
    }

    @Test
    public void settingsMenuSetsTheSpeedAndSelectsQualityAndCaptions() throws Exception {
        open(null);
        VdoPlayer player = host.get().player;
        controls.performClick();
        view(R.id.settings_button).performClick();
        // Each choose taps a row of the open menu: the first opens a submenu and the second picks
        // an entry in it.
        choose("Playback speed");
        choose("1.5x");
        // Speed is applied at once, with no wait.
        assertEquals(1.5f, player.getPlaybackSpeed(), 0);
        view(R.id.settings_button).performClick();
        choose("Quality");
        choose("180p");
        // Quality takes effect asynchronously; the wait ends when exactly one type-2 track, of
        // height 180, is selected.
        events.until(() -> PlayerRig.ofType(events.selected, 2).size() == 1
                && PlayerRig.ofType(events.selected, 2).get(0).height == 180);
        view(R.id.settings_button).performClick();
        choose("Captions");
        // rows Off, en, fr: v1's default captions (en) are on
        assertEquals("1", menu().requireArguments().getString("args"));
        // The fr choice is seen through the selection events, as the first selected type-3 track.
        choose("fr");
        events.until(() -> !PlayerRig.ofType(events.selected, 3).isEmpty()
                && "fr".equals(PlayerRig.ofType(events.selected, 3).get(0).language));
    }

    @Test
    public void gesturesSeekByTheirOffsetAndPinchZoomsOrFits() throws Exception {
        open(null);
        giveSurface();
        VdoPlayer player = host.get().player;
        player.setPlayWhenReady(false);
        // Paused at 0 so the seeks below start from a known time.
        player.seekTo(0);
        events.idle(50);
        // a drag of 17 px (past the 16 px touch slop) over the 320 px view at 100 s a width: 5 s on
        touch(controls, MotionEvent.ACTION_DOWN, 100, 100);
        touch(controls, MotionEvent.ACTION_MOVE, 117, 100);
        // The overlay is up while the finger is still down, and its text is the requested offset.
        assertEquals(View.VISIBLE, view(R.id.overlayLayout).getVisibility());
        assertEquals("+5 s", text(R.id.statusText));
        touch(controls, MotionEvent.ACTION_UP, 117, 100);
        events.idle(50);
        // Lifting the finger hides the overlay and applies the seek.
        assertEquals(View.GONE, view(R.id.overlayLayout).getVisibility());
        // the stand-in video is 3 s long: the seek stops at its end
        assertEquals(player.getDuration(), player.getCurrentTime(), 50);
        // a double tap on the left half: 10 s back
        for (int tap = 0; tap < 2; tap++) {
            // Two taps at x 50 of the 320 px view, 60 ms apart.
            touch(controls, MotionEvent.ACTION_DOWN, 50, 100);
            touch(controls, MotionEvent.ACTION_UP, 50, 100);
            events.idle(60);
        }
        // The text shows the requested -10 s even though the seek can only reach 0.
        assertEquals("-10 s", text(R.id.statusText));
        // the preview shows the time the seek bar holds, not 10 s before the start
        assertEquals("00:00", text(R.id.position_text));
        assertEquals(0, player.getCurrentTime(), 50);
        // Fullscreen makes the frame around the video fill the window before pinching.
        fragment.enterFullscreen();
        events.idle(50);
        // Takes the first SurfaceView in the window; its grandparent is the frame it is fitted
        // into.
        View video = find(host.get().getWindow().getDecorView(), SurfaceView.class);
        View frame = (View) video.getParent().getParent();
        // The fingers spread from 60 and 260 to 10 and 310, so the video fills the frame's height
        // and overflows its width.
        pinch(60, 10);
        assertEquals(frame.getHeight(), video.getHeight());
        assertTrue(video.getWidth() > frame.getWidth());
        // The fingers close back from 300 px apart to 200, so the video fits the width and leaves
        // space above and below.
        pinch(10, 60);
        assertEquals(frame.getWidth(), video.getWidth());
        assertTrue(video.getHeight() < frame.getHeight());
    }

    /** Two fingers, from fromX and 320 - fromX to toX and 320 - toX. */
    private void pinch(float fromX, float toX) throws Exception {
        touch(controls, MotionEvent.ACTION_DOWN, fromX, 100);
        // The second pointer goes down, with index 1 shifted into the action.
        touch(controls, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fromX, 100, 320 - fromX, 100);
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps; from 60 to 10 they land at 47.5, 35, 22.5 and 10.
            float at = fromX + (toX - fromX) * i / 4;
            touch(controls, MotionEvent.ACTION_MOVE, at, 100, 320 - at, 100);
        }
        // Pointer 1 lifts first, then the last finger ends the gesture with a one-pointer UP.
        touch(controls, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, toX, 100, 320 - toX, 100);
        touch(controls, MotionEvent.ACTION_UP, toX, 100);
        events.idle(50);
    }

    @Test
    public void pictureInPictureHidesTheControls() throws Exception {
        // The picture-in-picture feature is turned on before the host is started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        open(null);
        controls.performClick();
        assertTrue(controls.isControllerShowing());
        view(R.id.pip_button).performClick();
        // Robolectric reports the mode right after the request.
        assertTrue(host.get().isInPictureInPictureMode());
        // what the system then tells the activity
        host.get().onPictureInPictureModeChanged(true, host.get().getResources().getConfiguration());
        events.idle(50);
        // The mode change hides the controller, and a tap no longer brings it back while in
        // picture-in-picture.
        assertFalse(controls.isControllerShowing());
        controls.performClick();
        assertFalse(controls.isControllerShowing());
    }
}
