/*
 * Builds a frame holding the player surface and a caption label, creates the PlayerDelegate on the
 * first view and hands it to InitializationListeners as the VdoPlayer. The delegate calls
 * showCaptions with cue groups and setVideoSize with sizes, and the latter re-measures the frame.
 * initialize may come before onCreateView and then waits for it. onDestroyView saves state and
 * packs the delegate for the next view, and only onDestroy releases it. prepareForLoad must run
 * before each local load.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import app.hls.ErrorCodes;
import app.hls.player.PlayerDelegate;
import app.hls.player.SurfaceContainer;
import media.MediaExtras;
import model.SpecError;

/**
 * Hosts the video surface and the player. The view (placed by the host in a RelativeLayout) keeps
 * the video's aspect ratio, fitted (resize mode 0) or zoomed to fill (4), and shows the captions.
 * The player outlives its view: when the view is destroyed the player is packed with its state,
 * and a new view loads it again on the new surface.
 */
public class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    /**
     * onMeasure checks only this value; any other mode, including 0, fits the video inside the
     * view.
     */
    private static final int RESIZE_MODE_ZOOM = 4;

    /**
     * Created on the first onCreateView and kept across view recreation until onDestroy; null when
     * construction failed.
     */
    private PlayerDelegate delegate;
    /**
     * Set only when constructing the delegate throws; initialize then reports failure instead of
     * success.
     */
    private SpecError initError;
    /**
     * Saved by onDestroyView and consumed, then cleared, by the next onCreateView.
     */
    private MediaExtras packedState;
    private boolean wasRestored;
    /**
     * Only the latest listener given before the view existed is kept; earlier ones never get a
     * callback.
     */
    private InitializationListener pendingListener;

    private FrameLayout videoFrame;
    private SurfaceContainer surfaceContainer;
    private TextView captionView;
    /**
     * Stays 0 until the first size report, and onMeasure then keeps the default FrameLayout
     * measurement.
     */
    private float aspectRatio;
    private int resizeMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        videoFrame = new VideoFrame(context);
        videoFrame.setBackgroundColor(Color.BLACK);
        surfaceContainer = new SurfaceContainer(context, null);
        videoFrame.addView(surfaceContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        captionView = new TextView(context);
        captionView.setTextColor(Color.WHITE);
        captionView.setBackgroundColor(0x99000000);
        captionView.setGravity(Gravity.CENTER);
        captionView.setVisibility(View.GONE);
        videoFrame.addView(captionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        if (delegate == null) {
            try {
                delegate = new PlayerDelegate(context.getApplicationContext(), surfaceContainer, this::showCaptions,
                        this::setVideoSize, null, null);
            } catch (RuntimeException | NoClassDefFoundError e) {
                initError = new SpecError(1203, ErrorCodes.getMessage(1203), -1);
            }
        } else if (delegate.isPacked()) {
            // The view was recreated: the packed request resumes on the new surface.
            wasRestored = packedState != null;
            delegate.load(surfaceContainer, packedState);
            packedState = null;
        }
        // By now either the delegate or initError is set, so a waiting listener is answered at
        // once.
        if (pendingListener != null) {
            initialize(pendingListener);
        }
        return videoFrame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A released delegate is neither saved nor packed; otherwise its state is captured before
        // pack() so the next view can reload it.
        if (delegate != null && !delegate.isReleased()) {
            packedState = delegate.saveState();
            delegate.pack();
        }
        // With these nulled, caption and size callbacks from the surviving delegate skip their
        // view work.
        videoFrame = null;
        surfaceContainer = null;
        captionView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.release();
        }
    }

    /**
     * Reports the player, or why there is none, once the view exists.
     */
    public void initialize(InitializationListener listener) {
        // Before the first onCreateView neither field is set, so the listener waits in
        // pendingListener.
        if (delegate == null && initError == null) {
            pendingListener = listener;
            return;
        }
        pendingListener = null;
        if (initError != null) {
            listener.onInitializationFailure(this, initError);
        } else {
            listener.onInitializationSuccess(this, delegate, wasRestored);
        }
    }

    /** 0 fits the whole video in the view, 4 zooms it to fill the view. */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        if (videoFrame != null) {
            videoFrame.requestLayout();
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (delegate != null) {
            delegate.setPlaybackSpeed(speed);
        }
    }

    /** Called before each local load: unpacks a packed player and clears the last captions. */
    public void prepareForLoad() {
        // Without a surface the player stays packed; the next onCreateView reloads it with the
        // saved state.
        if (delegate != null && delegate.isPacked() && surfaceContainer != null) {
            delegate.load(surfaceContainer, null);
        }
        if (captionView != null) {
            captionView.setText(null);
            captionView.setVisibility(View.GONE);
        }
    }

    private void showCaptions(CueGroup cueGroup) {
        if (captionView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Non-null cue texts are joined by newlines, e.g. "Hello", null, "World" gives
        // "Hello\nWorld"; an empty result hides the label.
        for (Cue cue : cueGroup.cues) {
            if (cue.text != null) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        captionView.setText(text);
        captionView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setVideoSize(int width, int height, float pixelRatio) {
        // Example: 1920x1080 at ratio 1.0 gives about 1.778; requestLayout then re-runs
        // VideoFrame.onMeasure with it.
        aspectRatio = width * pixelRatio / height;
        if (videoFrame != null) {
            videoFrame.requestLayout();
        }
    }

    /**
     * Sizes the surface to the video's aspect ratio: inside the view, or covering it when zoomed.
     * Without an exact height the view takes the height of the fitted video.
     */
    private final class VideoFrame extends FrameLayout {
        VideoFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (aspectRatio <= 0 || width == 0 || surfaceContainer == null) {
                return;
            }
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Example: width 1280, aspect 16/9 and an AT_MOST limit of 2000 give height 720, while
            // a limit of 600 cuts it to 600.
            if (heightMode != MeasureSpec.EXACTLY) {
                height = Math.round(width / aspectRatio);
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                setMeasuredDimension(width, height);
            }
            // A zero height, e.g. from an AT_MOST limit of 0, would divide by zero in the width
            // ratio below.
            if (height == 0) {
                return;
            }
            int videoWidth = width;
            int videoHeight = height;
            boolean videoWider = aspectRatio > (float) width / height;
            // Fit scales the longer side to the view and zoom the shorter. For a 1000x1000 view
            // and aspect 2.0, fit gives 1000x500 and zoom gives 2000x1000, which is centred by
            // Gravity.CENTER and overflows the frame.
            if (videoWider == (resizeMode == RESIZE_MODE_ZOOM)) {
                videoWidth = Math.round(height * aspectRatio);
            } else {
                videoHeight = Math.round(width / aspectRatio);
            }
            surfaceContainer.measure(MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY));
        }
    }
}
