/*
 * Turns touches on the player into controller, seek and zoom actions, reported through
 * GestureCallback. Every event goes to the pinch detector first; the tap and drag detector sees an
 * event only while no pinch is in progress. A drag seeks in steps: each step sends only the change
 * since the last one, while the overlay shows the running total. The overlay stays until the
 * finger lifts, or, after a double tap, until a short delay runs out.
 */
package controls;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

/**
 * Gestures on the player: a tap shows or hides the controller; a double tap on the left or right
 * half seeks back or forward DOUBLE_TAP_SECONDS; a horizontal drag seeks SECONDS_PER_WIDTH per
 * view width, step by step while the finger moves; a pinch out zooms the video, a pinch in fits
 * it. Seeks show their offset in the overlay texts until the gesture ends.
 */
public class VideoGestureListener implements View.OnTouchListener {
    static final int DOUBLE_TAP_SECONDS = 10;
    static final int SECONDS_PER_WIDTH = 100;
    private static final long DOUBLE_TAP_SHOW_MS = 700;

    private final Activity activity;
    private final VdoPlayerControlView controlView;
    private final RelativeLayout overlay;
    private final TextView statusText;
    private final TextView detailText;
    private final GestureCallback callback;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * One shared instance, so removeCallbacks can cancel the pending hide of an earlier double
     * tap.
     */
    private final Runnable endSeek = this::endSeek;
    /** Seconds already sought by the current drag. */
    private int dragOffset;
    /**
     * Set once a scroll is judged horizontal. It stays set for the rest of the touch, even if the
     * finger later moves more vertically.
     */
    private boolean dragging;
    /**
     * The product of scale factors over one pinch, reset when the pinch begins.
     */
    private float scale = 1f;

    public VideoGestureListener(Activity activity, VdoPlayerControlView controlView, RelativeLayout overlay,
                                TextView statusText, TextView detailText, GestureCallback callback) {
        this.activity = activity;
        this.controlView = controlView;
        this.overlay = overlay;
        this.statusText = statusText;
        this.detailText = detailText;
        this.callback = callback;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // the control view's own click shows or hides its controller
                return controlView.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int offset = doubleTapOffset(e.getX(), controlView.getWidth());
                // The step and the total are the same ±10 seconds. A second double tap within 700
                // ms restarts the hide timer but shows only its own 10, not a sum.
                seek(offset, offset);
                controlView.removeCallbacks(endSeek);
                controlView.postDelayed(endSeek, DOUBLE_TAP_SHOW_MS);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // The detector may pass a null start event; such a scroll is ignored.
                if (down == null) {
                    return false;
                }
                float dx = move.getX() - down.getX();
                // Until dragging starts, a mostly vertical move is ignored; for example, dx 30
                // with dy 40 does not seek.
                if (!dragging && Math.abs(dx) < Math.abs(move.getY() - down.getY())) {
                    return false;
                }
                dragging = true;
                int total = dragOffsetSeconds(dx, controlView.getWidth());
                // Only the change is sent. On a 1000 px view, dx 25 gives a total of 2; with
                // dragOffset 1, it seeks 1 more second and records 2. Dragging back toward the
                // start gives negative steps.
                if (total != dragOffset) {
                    seek(total - dragOffset, total);
                    dragOffset = total;
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Only the net direction of the whole pinch counts; a product of exactly 1 does
                // nothing.
                if (scale > 1f) {
                    callback.onZoomRequested();
                } else if (scale < 1f) {
                    callback.onFitRequested();
                }
            }
        });
    }

    /** Seconds a drag of dx pixels over a view width seeks, toward zero. */
    static int dragOffsetSeconds(float dx, int width) {
        // The cast truncates toward zero; for example, dx -15 on 1000 px gives -1.5, which becomes
        // -1. A width of 0, before layout, gives 0, so there is no seek.
        return width > 0 ? (int) (dx * SECONDS_PER_WIDTH / width) : 0;
    }

    /** A double tap on the left half seeks back, elsewhere forward. */
    static int doubleTapOffset(float x, int width) {
        // A tap exactly at the midpoint counts as forward.
        return x < width / 2f ? -DOUBLE_TAP_SECONDS : DOUBLE_TAP_SECONDS;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // A lift or cancel ends the drag. Resetting the offset makes the next drag start from 0.
        // Double taps never set dragging, so their hide is left to the posted endSeek.
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            dragOffset = 0;
            endSeek();
        }
        // Always consumes the event, so the view's own touch handling does not run; this is why
        // taps go through performClick.
        return true;
    }

    /** Seeks by step seconds and shows the gesture's total offset. */
    private void seek(int step, int total) {
        statusText.setText(activity.getString(R.string.gesture_seek_offset, total));
        // A total of 0, reached by dragging back to the start, is labelled forward.
        detailText.setText(total < 0 ? R.string.gesture_seek_back : R.string.gesture_seek_forward);
        overlay.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);
        callback.onSeekGesture(step);
    }

    private void endSeek() {
        // Hides only the overlay; the texts keep their values and visibility until the next seek
        // sets them again.
        overlay.setVisibility(View.GONE);
        callback.onSeekGestureEnd();
    }

    public interface GestureCallback {
        void onFitRequested();

        void onZoomRequested();

        void onSeekGestureEnd();

        void onSeekGesture(int offsetSeconds);
    }
}
