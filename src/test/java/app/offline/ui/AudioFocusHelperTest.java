/*
 * Checks that AudioFocusHelper requests audio focus and later abandons the same request object,
 * read back from Robolectric's ShadowAudioManager.
 */
package app.offline.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void requestsFocusAndAbandonsTheSameRequest() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The focus-change callback does nothing here. Only the request and the abandon are
        // checked.
        AudioFocusHelper helper = new AudioFocusHelper(context, change -> { });

        assertTrue(helper.requestFocus());
        helper.abandonFocus();

        // assertSame requires the abandon to pass the very AudioFocusRequest that was granted, not
        // an equal copy.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }
}
