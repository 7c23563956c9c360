/*
 * Seek bar that draws a marker at each chapter start and passes its scrubbing events to a single
 * ScrubCallback. setMarkers stores the chapters, converts the duration to whole seconds, loads the
 * marker drawable and invalidates, so dispatchDraw runs drawMarkers on the next frame. The bar
 * registers itself as its own change listener. Progress changes, touch start and stop, key presses
 * and focus loss therefore all reach the callback set by setSeekBarChangeListener. drawMarkers
 * relies on the drawable and duration that setMarkers sets, so markers must be supplied through
 * setMarkers.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import app.media.Chapter;

import java.util.List;

import com.ralronia.aegis.R;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements
        SeekBar.OnSeekBarChangeListener {

    private List<Chapter> markers;
    private Drawable markerDrawable;
    private long durationSeconds;

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar listens to its own events; a listener later passed to setOnSeekBarChangeListener
        // would replace this one and stop all forwarding to the ScrubCallback.
        super.setOnSeekBarChangeListener(this);
    }

    void drawMarkers(Canvas canvas) {
        if ( markers == null ) {
            return;
        }
        final int count = markers.size();
        // Markers are drawn only for two or more chapters; a single chapter draws nothing.
        if ( count > 1) {
            // Calculate marker width and height
            final int markerWidth = markerDrawable.getIntrinsicWidth();
            final int markerHeight = markerDrawable.getIntrinsicHeight();
            // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no intrinsic
            // size, which falls back to a half-size of 1; a 12-pixel-wide marker gets bounds from
            // -6 to 6.
            final int halfMarkerWidth = markerWidth >= 0 ? markerWidth/2 : 1;
            final int halfMarkerHeight = markerHeight >= 0 ? markerHeight / 2: 1;
            // Bounds centred on the origin make each canvas translation place the marker's centre,
            // not its corner, at the chapter position.
            markerDrawable.setBounds(-halfMarkerWidth, -halfMarkerHeight, halfMarkerWidth, halfMarkerHeight);

            // Calculate progressbar width
            final float progressBarWidth = getWidth() - getPaddingStart() - getPaddingEnd();

            // Draw a marker at each chapter start, moving along the bar's vertical center
            final float progressDrawableStart = Long.parseLong(markers.get(0).getStartTime()) * progressBarWidth / durationSeconds + getPaddingStart();
            // Start times are parsed as longs and must be in seconds to match durationSeconds. A
            // first chapter at 30 of 120 seconds on a 400-pixel track lands 100 pixels past the
            // start padding. Saving the canvas lets restoreToCount undo all translations.
            final int saveCount = canvas.save();
            canvas.translate(progressDrawableStart, getHeight() / 2f);
            for (int i = 1; i < count; i++) {
                markerDrawable.draw(canvas);
                // Each step moves by the gap to the next chapter, so the running translation
                // equals that chapter's own position; the loop draws every marker but the last,
                // which the line after it draws.
                canvas.translate((Long.parseLong(markers.get(i).getStartTime()) - Long.parseLong(markers.get(i - 1).getStartTime())) * progressBarWidth / durationSeconds, 0);
            }
            markerDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    public void setMarkers(List<Chapter> markerItems, long duration) {
        markers = markerItems;
        // Integer division truncates, so 125500 ms becomes 125 seconds.
        durationSeconds = duration/1000;
        markerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbarMarker, getContext().getTheme());
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after super puts the markers on top of the track and thumb.
        if ( markers != null && !markers.isEmpty()) {
            drawMarkers(canvas);
        }
    }

    @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus && scrubListener != null) {
            // Scrubbing stopped due to loss of focus
            scrubListener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode , KeyEvent event){
        // Centre, space and enter end a scrub. Any other key, arrows included, reports a scrub
        // start with the progress from before super applies the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                onStopTrackingTouch(CustomAppCompatSeekbar.this);
                break;
            default:
                onStartTrackingTouch(CustomAppCompatSeekbar.this);
                break;
        }
        return super.onKeyDown(keyCode , event);
    }

    public interface ScrubCallback {
        void onFocusLost();
        void onScrubStart(CustomAppCompatSeekbar seekBar, int pos);
        void onScrubEnd(CustomAppCompatSeekbar seekBar, int pos);
        void onScrubProgress(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);
    }

    /**
     * Only one callback is held; while it is null, every scrub event is dropped.
     */
    private ScrubCallback scrubListener;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (scrubListener != null) {
            scrubListener.onScrubProgress(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (scrubListener != null) {
            scrubListener.onScrubStart(this, getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (scrubListener != null) {
            scrubListener.onScrubEnd(this, getProgress());
        }
    }

    public void setSeekBarChangeListener(ScrubCallback scrubListener) {
        this.scrubListener = scrubListener;
    }

}
