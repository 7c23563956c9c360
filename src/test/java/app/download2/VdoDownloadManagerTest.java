/*
 * Every test drives the manager through its public calls and checks the results through the
 * listener's event strings, the files under the store's root, queries and the notifications the
 * service posts. Nothing runs the download service by itself. await hands each intent the manager
 * sends to one Robolectric service controller and idles the main looper in 10 ms steps, so every
 * wait has to go through await. setUp must run first: it starts StandIns, installs the decoders,
 * sets up a test WorkManager, reports the active network as validated with internet access, and
 * registers the listener. tearDown then removes every download that was queued but not deleted.
 */
package app.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.media.TrackInfo;
import app.playback.PlayRequest;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import model.SpecError;
import offline.DownloadSelections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.Decoders;
import stubs.StandIns;
import stubs.WidevineDrm;
import testing.PlayerRig;

/**
 * Downloads through VdoDownloadManager, as a host calls it, against the stand-ins. The manager,
 * its media3 store and its folder (under the files folder of the first test that made them) live
 * for the whole JVM, so each test removes its downloads at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class VdoDownloadManagerTest {
    private Application app;
    private VdoDownloadManager manager;
    /**
     * Created from the first intent that await sees and reused for every later intent, so the
     * service keeps its state across commands.
     */
    private ServiceController<VdoDownloadService> service;
    /**
     * Rises by one for each startCommand, so every command gets a new start id.
     */
    private int startId;
    /** listener events ("onChanged v1 1": id and state), with their infos */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ErrorInfo> infos = new CopyOnWriteArrayList<>();
    /** each foreground notification the service showed, first to last */
    private final List<Notification> foreground = new ArrayList<>();

    /**
     * Turns every callback into a string of the form "name id", with the state number added for
     * onChanged, and keeps its info beside it. onDeleted has no info, so null is stored to keep
     * the two lists aligned.
     */
    private final VdoDownloadManager.DownloadListener listener = new VdoDownloadManager.DownloadListener() {
        public void onQueued(String id, ErrorInfo info) { record("onQueued " + id, info); }
        public void onChanged(String id, ErrorInfo info) { record("onChanged " + id + " " + info.state, info); }
        public void onCompleted(String id, ErrorInfo info) { record("onCompleted " + id, info); }
        public void onFailed(String id, ErrorInfo info) { record("onFailed " + id, info); }
        public void onDeleted(String id) { record("onDeleted " + id, null); }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        Decoders.install();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Gives the active network the INTERNET and VALIDATED capabilities, so any network check
        // made by the manager or the service sees a usable connection.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // getInstance returns the same manager for the whole JVM, so the listener added here has
        // to be removed in tearDown, or later tests would record events twice.
        manager = VdoDownloadManager.getInstance(app);
        manager.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // setUp may have failed before the manager was set, and then there is nothing to undo.
        if (manager == null) {
            return;
        }
        for (String event : events) {
            // The id is the text after the first space. For "onQueued v1" that is "v1", which is
            // also the form of the onDeleted event the test waits for.
            String id = event.substring(event.indexOf(' ') + 1);
            // Only downloads that were queued and have not already been deleted are removed, so a
            // test that removed its own download does not wait for a second onDeleted.
            if (event.startsWith("onQueued ") && !events.contains("onDeleted " + id)) {
                manager.removeDownloads(id);
                await(() -> events.contains("onDeleted " + id));
            }
        }
        manager.removeListener(listener);
        if (service != null) {
            // Destroying the controller ends the service this test started. The field is per test
            // instance, so the next test creates a new one.
            service.destroy();
        }
    }

    private void record(String event, ErrorInfo info) {
        events.add(event);
        infos.add(info);
    }

    /**
     * Returns the info recorded with the first occurrence of the event. If the event is absent,
     * indexOf gives -1 and get throws.
     */
    private ErrorInfo info(String event) {
        return infos.get(events.indexOf(event));
    }

    /** The download options of a stand-in video, from OptionsFetcher as the host's dialog gets them. */
    private DownloadOptions options(String video) throws Exception {
        // The playback info is a Base64 JSON object naming the video, with no line breaks.
        String playbackInfo = Base64.encodeToString(("{\"videoId\":\"" + video + "\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        List<Object> result = new ArrayList<>();
        new OptionsFetcher(app).fetchOptions("otp-1", playbackInfo, null, new OptionsFetcher.Callback() {
            public void onOptionsReceived(DownloadOptions options) { result.add(options); }
            public void onOptionsNotReceived(SpecError error) { result.add(error); }
        });
        // The callback may come from another thread, so the test waits on the result list. If an
        // error arrives, the cast below fails and the test fails.
        await(() -> !result.isEmpty());
        return (DownloadOptions) result.get(0);
    }

    /** Indices of the options' tracks of one type (a C.TRACK_TYPE_ value). */
    private static List<Integer> ofType(DownloadOptions options, int type) {
        // Collects the indices of the options' tracks of one type, in track order.
        // DownloadSelections is given these indices.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < options.tracks.length; i++) {
            if (options.tracks[i].type == type) {
                indices.add(i);
            }
        }
        return indices;
    }

    /** The first video and the first audio track. */
    private static DownloadSelection selection(DownloadOptions options) {
        return selection(options, ofType(options, C.TRACK_TYPE_VIDEO).get(0), ofType(options, C.TRACK_TYPE_AUDIO).get(0));
    }

    /**
     * Wraps the chosen track indices in DownloadSelections and builds the selection. The check for
     * an invalid choice happens in enqueueClear, as the two-video case shows.
     */
    private static DownloadSelection selection(DownloadOptions options, int... tracks) {
        return new DownloadSelection.Builder(new DownloadSelections(options, tracks)).build();
    }

    /** Runs the main looper, and the download service on each intent sent to it, until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        await(done, true);
    }

    private void await(BooleanSupplier done, boolean runService) throws InterruptedException {
        // At most 2000 rounds of about 12 ms or more each (10 ms of looper time and a 2 ms sleep).
        // After that, the test fails and prints the events recorded so far.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Intent intent;
            // Drains every intent started so far before idling the looper, so a command sent
            // during one round is handled in the next one.
            while (runService && (intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(VdoDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling the looper delivers the main-thread callbacks, such as listener events and
            // notification updates, that the download threads posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // the service's foreground notification (id 1), updated through the notification manager
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            // A notification object is added only once, so foreground lists each distinct
            // notification in the order it was first seen.
            if (shown != null && !foreground.contains(shown)) {
                foreground.add(shown);
            }
            // Gives the download threads time to run between rounds.
            Thread.sleep(2);
        }
        // A condition can become true during the last sleep, so it is checked once more before
        // failing.
        if (!done.getAsBoolean()) {
            fail("timed out; events " + events);
        }
    }

    /** Downloads v1 with its first video and its audio track; returns the completed info. */
    private ErrorInfo download() throws Exception {
        // The completed event can arrive before the poster and the caption files are written, so
        // the test waits for those files separately.
        manager.enqueueClear(selection(options("v1")));
        await(() -> events.contains("onCompleted v1"));
        File root = root(info("onCompleted v1"));
        await(() -> new File(root, "posters/v1.jpg").isFile() && new File(root, "captions/v1-en.vtt").isFile()
                && new File(root, "captions/v1-fr.vtt").isFile());
        return info("onCompleted v1");
    }

    /** The store's root folder: the parent of the download's cache folder. */
    private static File root(ErrorInfo info) {
        // info.path is the download's cache folder. Posters and captions are stored next to it
        // under the same parent folder.
        return new File(info.path).getParentFile();
    }

    @Test
    public void enqueueClearDownloadsTracksPosterAndCaptions() throws Exception {
        ErrorInfo done = download();
        // The first event for a new download is its onQueued, and a later onChanged reports state
        // 2 (downloading).
        assertEquals("onQueued v1", events.get(0));
        assertTrue(events.toString(), events.contains("onChanged v1 2"));
        // State 5 is completed. A finished download's size equals its downloaded bytes.
        assertEquals(5, done.state);
        assertTrue(done.sizeBytes > 0);
        assertEquals(done.downloadedBytes, done.sizeBytes);
        assertTrue(done.savedOffline);
        DownloadOptions options = options("v1");
        try {
            // Two video tracks and no audio track is a selection that enqueueClear rejects with
            // IllegalArgumentException before anything is queued.
            manager.enqueueClear(selection(options, ofType(options, C.TRACK_TYPE_VIDEO).get(0), ofType(options, C.TRACK_TYPE_VIDEO).get(1)));
            fail("two video tracks accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queriesListTheCompletedDownload() throws Exception {
        // Taken before the download starts, so the completion date checked below must be at or
        // after this time.
        long start = System.currentTimeMillis();
        ErrorInfo done = download();
        List<List<ErrorInfo>> results = new ArrayList<>();
        manager.queryActiveAsync(new VdoDownloadManager.QueryBuilder().withIds("v1"), results::add);
        manager.queryAsync(new VdoDownloadManager.QueryBuilder().withIds("v1"), results::add);
        // Both query callbacks may arrive on other threads and in either order. The test relies on
        // the active query's result being added first.
        await(() -> results.size() == 2);
        assertEquals(1, results.get(0).size());
        assertEquals(5, results.get(0).get(0).state);
        assertEquals(done.sizeBytes, results.get(0).get(0).sizeBytes);
        // a download saved with enqueueClear is listed as active only
        assertTrue(results.get(1).isEmpty());
        assertTrue(manager.getCompletionDates(new String[] {"v1"}).get("v1").getTime() >= start);
    }

    @Test
    public void pauseAndResumeChangeTheState() throws Exception {
        manager.enqueueClear(selection(options("v1")));
        // paused before the service takes the download
        await(() -> !shadowOf(app).getAllStartedServices().isEmpty(), false);
        manager.pauseDownloads("v1");
        // A second started-service intent means the pause command has been sent. Only then does
        // the service run, handling both intents in order.
        await(() -> shadowOf(app).getAllStartedServices().size() == 2, false);
        // State 1 is stopped. The query below must report the same state.
        await(() -> events.contains("onChanged v1 1"));
        List<List<ErrorInfo>> results = new ArrayList<>();
        manager.queryActiveAsync(new VdoDownloadManager.QueryBuilder().withIds("v1"), results::add);
        await(() -> results.size() == 1);
        assertEquals(1, results.get(0).get(0).state);
        manager.resumeDownloads("v1");
        await(() -> events.contains("onCompleted v1"));
        // The paused state must come before the last downloading state, so the resume reached the
        // same download after the pause.
        assertTrue(events.toString(), events.indexOf("onChanged v1 1") < events.lastIndexOf("onChanged v1 2"));
    }

    @Test
    public void removeDeletesFilesAndRecord() throws Exception {
        // Taken after the poster and the captions exist, so the checks below show that removal
        // deleted them.
        File root = root(download());
        File cache = new File(root, "exoplayer");
        long cached = size(cache);
        manager.removeDownloads("v1");
        await(() -> events.contains("onDeleted v1"));
        assertFalse(new File(root, "posters/v1.jpg").exists());
        assertFalse(new File(root, "captions/v1-en.vtt").exists());
        // Removal frees part of the media cache. The test asks only that the cache shrank, not
        // that it is empty.
        assertTrue(size(cache) < cached);
        List<List<ErrorInfo>> results = new ArrayList<>();
        manager.queryActiveAsync(new VdoDownloadManager.QueryBuilder().withIds("v1"), results::add);
        await(() -> results.size() == 1);
        assertTrue(results.get(0).isEmpty());
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        // A plain file has no children (listFiles returns null) and counts its own length. A
        // folder sums its children recursively, and an empty folder sums to 0.
        return children == null ? file.length() : Arrays.stream(children).mapToLong(f -> size(f)).sum();
    }

    @Test
    public void completedDownloadPlaysOfflineWithSavedCaptions() throws Exception {
        download();
        // A started FragmentActivity gives the player fragment a host. commitNow attaches the
        // fragment before initialize is called.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<VdoPlayer> players = new ArrayList<>();
        fragment.initialize(new PlayerHost.InitializationListener() {
            public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
                players.add(player);
            }

            public void onInitializationFailure(PlayerHost host, SpecError error) {
                fail(error.toString());
            }
        });
        // initialize must have called back before this line, or get(0) throws.
        VdoPlayer player = players.get(0);
        // Only a media id is given, so playback has to come from the completed download and its
        // saved captions.
        player.load(new PlayRequest.Builder().setMediaId("v1").build());
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        List<String> captions = new ArrayList<>();
        for (TrackInfo track : player.getTracks()) {
            if (track.type == C.TRACK_TYPE_TEXT) {
                captions.add(track.language);
            }
        }
        Collections.sort(captions);
        assertEquals(Arrays.asList("en", "fr"), captions);
        // The duration must be 3000 ms, give or take 100.
        assertEquals(3000, player.getDuration(), 100);
        player.release();
    }

    @Test
    @Config(shadows = WidevineDrm.class)
    public void licenceRefusalReachesTheFailureCallback() throws Exception {
        // A download that needs a licence goes through enqueueWithLicense. The test checks that a
        // refused licence reaches onFailed and that the download is never queued.
        manager.enqueueWithLicense(selection(options("drm1")));
        await(() -> events.contains("onFailed drm1"));
        ErrorInfo failed = info("onFailed drm1");
        // the stand-in licence server answers 403 {"code": 2023}
        assertEquals(2023, failed.reason);
        // details holds JSON that includes the HTTP status of the refused licence request.
        assertEquals(403, new JSONObject(failed.details).getInt("httpStatus"));
        // Waits for the licence thread to end, so no leftover thread runs into the next test.
        await(() -> !PlayerRig.threadAlive("ExoPlayer:OfflineLicenseHelper"));
        assertFalse(events.toString(), events.contains("onQueued drm1"));
    }

    @Test
    public void serviceBuildsProgressCompletedAndFailedNotifications() throws Exception {
        download();
        // The first foreground notification titled "Downloading" shows the request's title as its
        // text, with a progress maximum of 100.
        Notification progress = foreground.stream().filter(n -> "Downloading".equals(
                n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElseThrow();
        assertEquals("Sample one", progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // nothing was paused (the service starts before it has the download)
        assertTrue(foreground.stream().noneMatch(n -> "Downloads paused".equals(
                n.extras.getString(Notification.EXTRA_TITLE))));
        // The completed notification is posted through the notification manager after the download
        // ends, so the test waits for it and does not read it straight away.
        await(() -> notification("Download completed") != null);
        assertEquals("Sample one", text(notification("Download completed")));
        // media3 fails a request for an adaptation set that the manifest lacks, without retries (a
        // URI of its own: the tracker keys downloads by URI)
        DownloadService.sendAddDownload(app, VdoDownloadService.class,
                new DownloadRequest.Builder("broken", Uri.parse(options("v1").manifestUrl + "?broken"))
                        .setStreamKeys(Collections.singletonList(new StreamKey(0, 9, 0)))
                        .setData("{\"title\": \"Broken\"}".getBytes(StandardCharsets.UTF_8)).build(), false);
        await(() -> notification("Download failed") != null);
        assertEquals("Broken", text(notification("Download failed")));
    }

    /**
     * Returns the first posted notification with this title, or null. String.valueOf turns a
     * missing title into the text "null", which never matches.
     */
    private Notification notification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private static String text(Notification n) {
        // The completed and failed notifications carry their text in the big-text extra, not in
        // EXTRA_TEXT.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
