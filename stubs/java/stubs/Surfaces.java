/*
 * Walks the view tree and feeds each SurfaceView's registered callbacks a holder over a new
 * Surface, sized to the view.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's compositor: a SurfaceView on a device gets its surface once shown,
 * Robolectric's never does. {@link #give(View)} hands a real Surface (over a SurfaceTexture) to the
 * callbacks of every SurfaceView under the view, as a shown window would; video then renders and
 * the player learns the video's size.
 */
public final class Surfaces {
    private Surfaces() {
    }

    public static void give(View root) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                give(((ViewGroup) root).getChildAt(i));
            }
        }
        if (!(root instanceof SurfaceView)) {
            return;
        }
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, root.getWidth(), root.getHeight());
        }
    }
}
