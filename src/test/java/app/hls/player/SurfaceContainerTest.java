/*
 * Checks that SurfaceContainer holds exactly one SurfaceView filling its bounds and marked secure.
 * It also checks that the container paints its own green background only when the layout
 * attributes give none.
 */
package app.hls.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SurfaceContainerTest {

    /**
     * The secure bit is tested with this mask on SurfaceView's private mSurfaceFlags.
     */
    private static final int SECURE_FLAG = 0x80; // SurfaceControl.SECURE

    /**
     * Constructs the container inside a started activity, with the attribute set that inflation
     * would pass in.
     */
    private SurfaceContainer inflate(AttributeSet attrs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new SurfaceContainer(activity, attrs);
    }

    @Test
    public void holdsOneSecureSurfaceThatFillsIt() throws Exception {
        SurfaceContainer container = inflate(Robolectric.buildAttributeSet().build());

        assertEquals(1, container.getChildCount());
        // The surfaceView field and the only child must be the same object.
        assertSame(container.surfaceView, container.getChildAt(0));
        ViewGroup.LayoutParams params = container.surfaceView.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // The flag has no public getter, so the private field is read by reflection. This depends
        // on the platform's SurfaceView having a field with that name.
        Field flags = SurfaceView.class.getDeclaredField("mSurfaceFlags");
        flags.setAccessible(true);
        assertTrue((flags.getInt(container.surfaceView) & SECURE_FLAG) != 0);
    }

    @Test
    public void turnsGreenOnlyWithoutALayoutBackground() {
        SurfaceContainer plain = inflate(Robolectric.buildAttributeSet().build());
        // With no background attribute, the container sets a green ColorDrawable.
        assertEquals(Color.GREEN, ((ColorDrawable) plain.getBackground()).getColor());

        // A background given as an attribute (opaque blue here) is kept, so the container does not
        // replace it with green.
        SurfaceContainer styled = inflate(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#ff0000ff").build());
        assertNotEquals(Color.GREEN, ((ColorDrawable) styled.getBackground()).getColor());
    }
}
