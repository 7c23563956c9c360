/*
 * Tests exercise CastPlayer and the player screen's hand-off to a cast receiver, using a mocked
 * cast framework instead of Play services. Receiver chains mocks of CastContext, SessionManager, a
 * connected CastSession and a RemoteMediaClient; connect makes the session current. Its helpers
 * read back, through Mockito, what the code under test did to those mocks. The first test drives
 * CastPlayer directly. The second builds a real activity with VdoPlayerUIFragment, statically
 * mocks CastContext, GoogleApiAvailability and ProviderInstaller so that the screen finds the
 * Receiver, plays locally, and then fires session start and end by hand. Waiting helpers step the
 * main looper through PlayerRig.loopUntil, because loads and reloads happen only as queued tasks
 * run.
 */
package casting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.VdoCastOptionsProvider;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.playback.PlayRequest;
import model.SpecError;
import stubs.Decoders;
import stubs.StandIns;
import testing.PlayerRig;

@RunWith(RobolectricTestRunner.class)
public class CastPlayerTest {

    /**
     * A cast framework without Play services: a mocked CastContext whose SessionManager holds (after
     * connect) a connected CastSession on the device "Living Room TV" with a RemoteMediaClient.
     */
    public static final class Receiver {
        /**
         * Every Receiver creates fresh mocks, so the invocation records that listening and
         * awaitCall inspect hold only this test's calls.
         */
        public final CastContext context = mock(CastContext.class);
        public final SessionManager sessions = mock(SessionManager.class);
        public final CastSession session = mock(CastSession.class);
        public final RemoteMediaClient client = mock(RemoteMediaClient.class);

        /**
         * Every link from context to client is stubbed except the current session, which stays at
         * Mockito's null default until connect runs.
         */
        public Receiver() throws Exception {
            StandIns.start();
            when(context.getSessionManager()).thenReturn(sessions);
            // Cast options come from the real options provider applied to the Robolectric
            // application, so code that reads them sees the options the provider builds.
            when(context.getCastOptions()).thenReturn(
                    new VdoCastOptionsProvider().getCastOptions(RuntimeEnvironment.getApplication()));
            CastDevice device = mock(CastDevice.class);
            when(device.getFriendlyName()).thenReturn("Living Room TV");
            when(session.getCastDevice()).thenReturn(device);
            when(session.getRemoteMediaClient()).thenReturn(client);
            when(session.isConnected()).thenReturn(true);
            // load returns a mocked PendingResult instead of null, so a caller that uses the
            // result gets an object.
            when(client.load(any(MediaLoadRequestData.class))).thenReturn(mock(PendingResult.class));
        }

        public Receiver connect() {
            // The second test calls this only just before firing onSessionStarted, so the screen
            // first starts with no cast session and plays locally.
            when(sessions.getCurrentCastSession()).thenReturn(session);
            return this;
        }

        /** The listener a CastPlayer registered for CastSession events. */
        @SuppressWarnings("unchecked")
        public SessionManagerListener<CastSession> sessionListener() {
            // A raw-class captor needs the unchecked cast; with atLeastOnce, getValue returns the
            // most recently added listener.
            ArgumentCaptor<SessionManagerListener<CastSession>> captor = ArgumentCaptor.forClass(SessionManagerListener.class);
            verify(sessions, atLeastOnce()).addSessionManagerListener(captor.capture(), eq(CastSession.class));
            return captor.getValue();
        }

        /** Runs the main looper until the client was asked to load; the request it got. */
        public MediaLoadRequestData awaitLoad() {
            // The looper is stepped first, because verify would fail while the load call is still
            // queued; getValue gives the latest request.
            awaitCall(client, "load");
            ArgumentCaptor<MediaLoadRequestData> captor = ArgumentCaptor.forClass(MediaLoadRequestData.class);
            verify(client, atLeastOnce()).load(captor.capture());
            return captor.getValue();
        }

        /** Static answers of a mocked CastContext class: every lookup finds this context. */
        public Object sharedInstance(InvocationOnMock call) {
            // As the default answer of the static mock, this picks by return type: methods
            // returning CastContext get the mock context, those returning a Task get a completed
            // Task holding it, and anything else gets null.
            Class<?> type = call.getMethod().getReturnType();
            return type == CastContext.class ? context : type == Task.class ? Tasks.forResult(context) : null;
        }

        /** The media a CastPlayer sends for v1, now held by the receiver. */
        public MediaInfo castV1() throws Exception {
            connect();
            new CastPlayer(context).load(PlayerRig.request("v1").build());
            MediaInfo info = awaitLoad().getMediaInfo();
            // Makes the client report the media it was just sent, as a receiver playing it would.
            when(client.getMediaInfo()).thenReturn(info);
            return info;
        }
    }

    /** Steps the main looper until the condition holds, for at most 10 s. */
    public static void until(BooleanSupplier condition) {
        PlayerRig.loopUntil(condition, () -> "cast state");
    }

    /** Session listeners added to the receiver's session manager and not removed. */
    private static long listening(Receiver receiver) {
        // Adds 1 for each addSessionManagerListener call and subtracts 1 for each
        // removeSessionManagerListener call in the recorded history, giving the net number of
        // registrations; it counts calls, not distinct listeners.
        return mockingDetails(receiver.sessions).getInvocations().stream().mapToLong(i ->
                i.getMethod().getName().equals("addSessionManagerListener") ? 1
                        : i.getMethod().getName().equals("removeSessionManagerListener") ? -1 : 0).sum();
    }

    /** Runs the main looper until the mock had a call of the method. */
    public static void awaitCall(Object mock, String method) {
        // Matches on the method name alone, whatever the arguments or overload.
        until(() -> mockingDetails(mock).getInvocations().stream()
                .anyMatch(i -> i.getMethod().getName().equals(method)));
    }

    @Test
    public void loadSendsTheMediaWithCustomDataAndControlsReachTheClient() throws Exception {
        // connect comes before the player is created, so a session is already current when load
        // runs.
        Receiver receiver = new Receiver().connect();
        CastPlayer player = new CastPlayer(receiver.context);
        PlayRequest request = PlayerRig.request("v1").build();
        player.load(request);

        MediaLoadRequestData data = receiver.awaitLoad();
        MediaInfo info = data.getMediaInfo();
        JSONObject custom = info.getCustomData();
        // Custom data carries the request's playbackInfo and token, plus a meta value that is
        // itself a JSON string, so the title is read by parsing it a second time.
        assertEquals(request.playbackInfo, custom.getString("playbackInfo"));
        assertEquals("otp-123", custom.getString("otp"));
        assertEquals("Sample one", new JSONObject(custom.getString("meta")).getString("title"));
        assertEquals("Sample one", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(info.getContentUrl(), info.getContentUrl().endsWith(".mpd"));
        assertTrue(data.getAutoplay());

        // Without this stub getMediaInfo returns null, and the syncMedia checks below would see no
        // media on the receiver.
        when(receiver.client.getMediaInfo()).thenReturn(info);
        assertTrue(player.isRemoteSessionActive());
        // syncMedia is true when the request names the media the receiver holds (v1) and false for
        // a different video (drm1).
        assertTrue(player.syncMedia(PlayerRig.request("v1").build()));
        assertFalse(player.syncMedia(PlayerRig.request("drm1").build()));
        assertEquals("Living Room TV", player.getDeviceName().getValue());

        player.setPlayWhenReady(false);
        verify(receiver.client).pause();
        player.setPlayWhenReady(true);
        verify(receiver.client).play();
        // The seek reaches the client as MediaSeekOptions whose position is the same 1500 ms.
        player.seekTo(1500);
        ArgumentCaptor<MediaSeekOptions> seek = ArgumentCaptor.forClass(MediaSeekOptions.class);
        verify(receiver.client).seek(seek.capture());
        assertEquals(1500, seek.getValue().getPosition());
        player.stop();
        verify(receiver.client).stop();
    }

    @Test
    public void playerScreenHandsPlaybackToTheReceiverAndBackWithThePosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Decoders.install();
        // The receiver is not connected yet, so the screen starts with no current cast session and
        // plays the video locally first.
        Receiver receiver = new Receiver();
        GoogleApiAvailability availability = mock(GoogleApiAvailability.class);
        // Play services are reported available, so the screen goes on to use the statically mocked
        // CastContext.
        when(availability.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        // The static mocks apply only on this thread and are closed by try-with-resources, which
        // restores the real static methods afterwards. CastContext lookups are answered by
        // sharedInstance, and ProviderInstaller calls fall to Mockito defaults.
        try (MockedStatic<CastContext> cast = mockStatic(CastContext.class, receiver::sharedInstance);
             MockedStatic<GoogleApiAvailability> gms = mockStatic(GoogleApiAvailability.class);
             MockedStatic<ProviderInstaller> installer = mockStatic(ProviderInstaller.class)) {
            gms.when(GoogleApiAvailability::getInstance).thenReturn(availability);

            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
            // AppCompatActivity refuses a non-AppCompat theme, so the theme is set before setup
            // creates the activity.
            host.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            host.setup();
            VdoPlayerUIFragment screen = new VdoPlayerUIFragment();
            // commitNow adds the fragment synchronously, so its view exists when the init listener
            // is set.
            host.get().getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, screen).commitNow();
            // A one-element array lets the anonymous listener hand the player back, because
            // captured locals must be effectively final.
            VdoPlayer[] local = new VdoPlayer[1];
            screen.setPlayerInitListener(new PlayerHost.InitializationListener() {
                @Override
                public void onInitializationSuccess(PlayerHost h, VdoPlayer player, boolean restored) {
                    local[0] = player;
                    player.load(PlayerRig.request("v1").build());
                }

                @Override
                public void onInitializationFailure(PlayerHost h, SpecError error) {
                    // Any initialization failure fails the test with the error's message.
                    throw new AssertionError(error.errorMsg);
                }
            });
            until(() -> local[0] != null && local[0].getPlaybackState() == Player.STATE_READY);
            // Seeking to 2000 and waiting for it means the position handed to the receiver is
            // known to be at least 2000 ms.
            local[0].seekTo(2000);
            until(() -> local[0].getCurrentTime() >= 2000);

            // the session starts: the screen moves the video to the receiver at the local position
            receiver.connect();
            // The mocked session manager never calls its listeners itself, so the test fires the
            // captured listener directly.
            receiver.sessionListener().onSessionStarted(receiver.session, "s1");
            MediaLoadRequestData data = receiver.awaitLoad();
            assertEquals(PlayerRig.playbackInfo("v1"), data.getMediaInfo().getCustomData().getString("playbackInfo"));
            assertTrue("cast from " + data.getCurrentTime(), data.getCurrentTime() >= 2000);
            // After the hand-off the local player no longer plays, and the cast connect panel is
            // shown.
            assertFalse(local[0].getPlayWhenReady());
            View panel = screen.requireView().findViewById(R.id.castConnectView);
            assertEquals(View.VISIBLE, panel.getVisibility());

            // the session ends: the local player reloads the video at the receiver's position
            VdoPlayer.PlaybackEventListener events = mock(VdoPlayer.PlaybackEventListener.class);
            local[0].addPlaybackEventListener(events);
            // The receiver reports 1000 ms, below the local 2000, so a reload at initialPosition
            // 1000 proves the position came from the receiver.
            when(receiver.client.getApproximateStreamPosition()).thenReturn(1000L);
            // The current session is cleared before onSessionEnded, so the screen finds no session
            // when it reacts.
            when(receiver.sessions.getCurrentCastSession()).thenReturn(null);
            receiver.sessionListener().onSessionEnded(receiver.session, 0);
            awaitCall(events, "onLoading");
            ArgumentCaptor<PlayRequest> reload = ArgumentCaptor.forClass(PlayRequest.class);
            verify(events).onLoading(reload.capture());
            // onLoading exposes the reload request, which must carry the receiver's position and
            // the same playback info.
            assertEquals(1000, reload.getValue().initialPosition);
            assertEquals(PlayerRig.playbackInfo("v1"), reload.getValue().playbackInfo);
            assertEquals(View.GONE, panel.getVisibility());

            // paused and resumed without a stop: no second cast player listens to the sessions
            long listening = listening(receiver);
            host.pause().resume();
            assertEquals(listening, listening(receiver));
            // The activity is torn down while the static mocks are still open, so teardown code
            // also sees the mocked cast framework.
            host.pause().stop().destroy();
        }
    }
}
