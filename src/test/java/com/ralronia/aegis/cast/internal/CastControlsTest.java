/*
 * Checks the cast layer under Robolectric against a mocked receiver. It covers the options
 * provider's receiver, notification and image-picker settings, the connect view's status and
 * buttons, a volume seek bar that moves from the phone's music stream to the cast session's
 * volume, and the expanded controls' caption search that seeks the receiver. Every test makes its
 * own Receiver, whose mocked context, session manager, session and media client sit behind the
 * code under test. Tests that need a video on the receiver call castV1 before building any view.
 * Results are checked both on screen and through Mockito verify and argument captors on those
 * mocks.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import casting.CastPlayerTest;
import casting.CastPlayerTest.Receiver;
import testing.PlayerRig;

@RunWith(RobolectricTestRunner.class)
public class CastControlsTest {
    /**
     * Robolectric makes a fresh application for each test, so state written through it, such as
     * the music stream volume, does not carry over between tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void optionsProviderBuildsCastOptionsAndPicksImagesByHints() {
        // The provider is called directly with no cast framework running, and only the options
        // object it returns is inspected.
        CastOptions options = new VdoCastOptionsProvider().getCastOptions(app);
        assertEquals("CAST_RECEIVER_APP_ID", options.getReceiverApplicationId());
        assertTrue(options.getLaunchOptions().getAndroidReceiverCompatible());
        CastMediaOptions media = options.getCastMediaOptions();
        String controls = CustomExpandedControlsActivity.class.getName();
        assertEquals(controls, media.getExpandedControllerActivityClassName());
        NotificationOptions notification = media.getNotificationOptions();
        // The list is compared element by element, so order matters. The compact indices checked
        // next point into this list: 1 and 2 are toggle playback and stop casting.
        assertEquals(List.of(MediaIntentReceiver.ACTION_SKIP_NEXT, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING), notification.getActions());
        assertArrayEquals(new int[] {1, 2}, notification.getCompatActionIndices());
        // Tapping the notification opens the same activity class as the expanded controller.
        assertEquals(controls, notification.getTargetActivityClassName());

        ImagePicker picker = media.getImagePicker();
        MediaMetadata metadata = new MediaMetadata();
        // With no images in the metadata the picker answers null instead of throwing.
        assertNull(picker.onPickImage(metadata, new ImageHints(0, 640, 360)));
        metadata.addImage(new WebImage(Uri.parse("https://img.test/small.jpg")));
        // A lone image is returned for 640x360 hints. ImageHints takes the image type first, then
        // width and height.
        assertEquals("small.jpg", picker.onPickImage(metadata, new ImageHints(0, 640, 360)).getUrl().getLastPathSegment());
        metadata.addImage(new WebImage(Uri.parse("https://img.test/large.jpg")));
        // The images carry no sizes of their own, so the choice rests on the hints and the images'
        // order: 0x0 hints get the first image and 640x360 the second.
        assertEquals("small.jpg", picker.onPickImage(metadata, new ImageHints(0, 0, 0)).getUrl().getLastPathSegment());
        assertEquals("large.jpg", picker.onPickImage(metadata, new ImageHints(0, 640, 360)).getUrl().getLastPathSegment());
    }

    @Test
    public void connectViewShowsDeviceAndReceiverStatusAndItsButtonsAct() throws Exception {
        Receiver receiver = new Receiver();
        receiver.castV1();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat views need an AppCompat theme, and it has to be set before setup runs onCreate
        // or inflation fails.
        host.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        AppCompatActivity activity = host.setup().get();
        // The view is built in code with no attributes and is never added to the layout, yet its
        // clicks still reach the activity and the listener.
        CastConnectView view = new CastConnectView(activity, null);
        // Handing over the receiver's mocked context keeps the view off the shared CastContext.
        view.setCastContext(receiver.context);
        CastConnectView.CastVideoPlayerListener listener = mock(CastConnectView.CastVideoPlayerListener.class);
        view.setCastVideoPlayerListener(listener);
        TextView status = view.findViewById(R.id.statusText);
        View castThis = view.findViewById(R.id.disconnectView);

        // the receiver plays this video: its status shows
        view.updateStatus(true, PlayerRig.playbackInfo("v1"), new MutableLiveData<>());
        // The device name shown is the one the mocked receiver reports.
        assertEquals("Casting on Living Room TV", ((TextView) view.findViewById(R.id.deviceNameText)).getText().toString());
        assertEquals("Playing on your TV", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, castThis.getVisibility());
        // Robolectric records the intent instead of starting the activity, so the next started
        // activity can be read back.
        view.findViewById(R.id.deviceNameText).performClick();
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the receiver plays another video: the button to cast this one shows and asks for it
        view.updateStatus(true, PlayerRig.playbackInfo("drm1"), null);
        // The third argument is null this time, and the view accepts it.
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, castThis.getVisibility());
        castThis.performClick();
        // The view only tells its listener; starting the cast is left to whoever implements
        // onCastRequested.
        verify(listener).onCastRequested();
        view.findViewById(R.id.stopView).performClick();
        // endCurrentSession(true) ends the session and also stops the receiver app.
        verify(receiver.sessions).endCurrentSession(true);
    }

    @Test
    public void volumizerFollowsDeviceVolumeThenSessionVolume() throws Exception {
        Receiver receiver = new Receiver();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Flags 0 show no volume UI; 4 is the level the bar must pick up on start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        SeekBar bar = new SeekBar(app);
        SeekBarCastAwareVolumizer volumizer = new SeekBarCastAwareVolumizer(app, receiver.sessions, bar);
        // onStart is where the volumizer binds the bar. Any LifecycleOwner will do, because only
        // the callback matters here.
        volumizer.onStart(mock(LifecycleOwner.class));
        // Before any session the bar spans the music stream's own steps.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(4, bar.getProgress());
        // setProgress fires the bar's listener with fromUser false, and the volumizer still writes
        // that value to the stream: 9 steps.
        bar.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volumizer is registered for CastSession events, so calling onSessionStarted by hand
        // below follows the path the session manager would take.
        verify(receiver.sessions).addSessionManagerListener(volumizer, CastSession.class);

        // a session starts: the bar shows and sets the session volume (0.0-1.0 as 0-100)
        when(receiver.session.getVolume()).thenReturn(0.4);
        // With a session the bar switches to a 0 to 100 scale: volume 0.4 times 100 gives progress
        // 40.
        volumizer.onSessionStarted(receiver.session, "s1");
        assertEquals(100, bar.getMax());
        assertEquals(40, bar.getProgress());
        ArgumentCaptor<Cast.Listener> castListener = ArgumentCaptor.forClass(Cast.Listener.class);
        // The captured listener lets the test act as the receiver reporting a volume change, with
        // 0.25 becoming progress 25.
        verify(receiver.session).addCastListener(castListener.capture());
        when(receiver.session.getVolume()).thenReturn(0.25);
        castListener.getValue().onVolumeChanged();
        assertEquals(25, bar.getProgress());
        bar.setProgress(70);
        // 70 out of 100 becomes 0.7. verify matches doubles by equals, so the value must come out
        // exactly 0.7.
        verify(receiver.session).setVolume(0.7);
        // The phone stream stays at 9, because during a session the bar no longer writes the local
        // stream.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void captionSearchFindsCaptionsAndSeeksTheReceiverToATappedOne() throws Exception {
        Receiver receiver = new Receiver();
        receiver.castV1();
        // Every static call on CastContext is answered by receiver.sharedInstance, so code asking
        // for the shared instance gets the mocked one. Closing the MockedStatic at the end of the
        // try restores the real class for later tests.
        try (MockedStatic<CastContext> cast = mockStatic(CastContext.class, receiver::sharedInstance)) {
            // The activity is created inside the static mock so its CastContext lookups already
            // see the receiver.
            CustomExpandedControlsActivity controls =
                    Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup().get();
            controls.getBinding().searchButton.performClick();
            // The search button opens a dialog, which Robolectric keeps as the latest one shown.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            RecyclerView results = dialog.findViewById(R.id.rv_search_result);
            ((SearchView) dialog.findViewById(R.id.et_search)).setQuery("pattern", false);
            // The result list fills asynchronously, so the test waits until both captions
            // containing the word are listed.
            CastPlayerTest.until(() -> results.getAdapter().getItemCount() == 2);

            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) results.getAdapter();
            // View type 0 is the only one requested; binding position 1 fills the row with the
            // second result.
            RecyclerView.ViewHolder row = adapter.createViewHolder(results, 0);
            adapter.bindViewHolder(row, 1);
            assertEquals("The test pattern ends.", ((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
            row.itemView.performClick();
            ArgumentCaptor<MediaSeekOptions> seek = ArgumentCaptor.forClass(MediaSeekOptions.class);
            // Tapping the row seeks the receiver's media client, not a local player, to that
            // caption's start of 2000 ms.
            verify(receiver.client).seek(seek.capture());
            assertEquals(2000, seek.getValue().getPosition());
            // The dialog is dismissed once a caption is picked.
            assertFalse(dialog.isShowing());
        }
    }
}
