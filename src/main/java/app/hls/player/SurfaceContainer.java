/*
 * Hosts a full-size SurfaceView for video inside a FrameLayout, marking the surface secure and
 * giving callers a way to attach surface callbacks.
 */
package app.hls.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class SurfaceContainer extends FrameLayout {
    public SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    public SurfaceContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Keeps a background set in layout; only a missing one is replaced with green.
        if(getBackground() == null ) {
            setBackgroundColor(Color.GREEN);
        }
        surfaceView = new SurfaceView(context);
        // A secure surface is not shown in screenshots or on non-secure displays.
        surfaceView.setSecure(true);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(surfaceView, layoutParams);
        surfaceHolder = surfaceView.getHolder();
    }

    public void setSurfCallback(SurfaceHolder.Callback callback) {
        // A null callback is ignored instead of being passed to the holder.
        if(callback != null)
            surfaceHolder.addCallback(callback);
    }


}
