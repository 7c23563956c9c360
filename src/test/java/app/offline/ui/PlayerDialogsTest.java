/*
 * Opens the player screen in an AppCompatActivity, waits until v1 is ready with tracks, then opens
 * each settings entry and checks what it shows and what it changes. Sheets are read through their
 * row views, in which a visible icon marks the current choice. Waits go through
 * PlayerRig.loopUntil. The KeyStore and WorkManager outlive each test, so the download tables are
 * emptied before and after the test that fills them.
 */
package app.offline.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import androidx.work.testing.WorkManagerTestInitHelper;
import app.download.KeyStore;
import app.download2.ErrorInfo;
import app.media.TrackInfo;
import model.SpecError;
import stubs.Decoders;
import stubs.StandIns;
import testing.PlayerRig;

/** The player screen's sheets and dialogs, opened from its settings menu, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogsTest implements PlayerHost.InitializationListener {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own screen fragment
     * and player.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final VdoPlayerUIFragment screen = new VdoPlayerUIFragment();
    /**
     * Stored before the screen is attached, because onInitializationSuccess loads v1 with this
     * custom player id. A null id loads the player's default configuration.
     */
    private String playerId;
    private VdoPlayer player;

    /** The player screen in an AppCompatActivity, playing v1 with the given player config. */
    private void open(String playerId) throws Exception {
        this.playerId = playerId;
        StandIns.start();
        Decoders.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup creates the activity, because AppCompat views require
        // an AppCompat theme.
        host.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        screen.setPlayerInitListener(this);
        // Opening returns only after the player is ready and has reported its tracks. The track
        // sheets read both.
        until(() -> player != null && player.getPlaybackState() == Player.STATE_READY && player.getTracks().length > 0);
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
        // Loads as soon as the player exists. The field is set afterwards, so the wait in open
        // sees the player only once its load has started.
        player.load(PlayerRig.request("v1").setCustomPlayerId(playerId).build());
        this.player = player;
    }

    @Override
    public void onInitializationFailure(PlayerHost host, SpecError error) {
        throw new AssertionError("no player: " + error);
    }

    private static void until(BooleanSupplier condition) {
        // The supplier gives the message used if the condition never becomes true.
        PlayerRig.loopUntil(condition, () -> "dialog state");
    }

    /**
     * Waits until the player has played just the video track of this height for 100 ms: each
     * track change re-runs getTracks, whose passing bitrate caps the selector may pick up for a
     * moment, so a single reading can catch an adaptive choice in between.
     */
    private void playingVideo(int height) {
        // A one-element array lets the lambda keep the time since the wanted height was first
        // seen.
        long[] since = {0};
        until(() -> {
            List<TrackInfo> video = PlayerRig.ofType(player.getCurrentTracks(), C.TRACK_TYPE_VIDEO);
            if (video.size() != 1 || video.get(0).height != height) {
                since[0] = 0;
                return false;
            }
            // The first matching reading starts the clock, and a mismatch resets it. With readings
            // at 0, 60 and 110 ms, the wait ends at 110 ms. A 90p reading between them would
            // restart the count.
            since[0] = since[0] == 0 ? System.currentTimeMillis() : since[0];
            return System.currentTimeMillis() - since[0] >= 100;
        });
    }

    private <T extends View> T find(int id) {
        return screen.requireView().findViewById(id);
    }

    /** The list of the open tracks sheet. */
    private RecyclerView sheet() {
        // Idling first runs the pending fragment transaction, so the sheet opened by the last
        // click exists.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getChildFragmentManager().findFragmentByTag(TrackSelectionDialog.class.getName())
                .requireView().findViewById(R.id.recycler_view);
    }

    /** The open tracks sheet's rows; a row showing its icon starts with "+". */
    private List<String> rows() {
        RecyclerView list = sheet();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The "+" prefix records the row's visible icon, so a test can see which choice is
            // current.
            rows.add((row.findViewById(R.id.icon).getVisibility() == View.VISIBLE ? "+" : "")
                    + ((TextView) row.findViewById(R.id.text_title)).getText());
        }
        return rows;
    }

    /** Taps the row of the open tracks sheet that shows this label (without its "+"). */
    private void pick(String label) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).replaceFirst("^\\+", "").equals(label)) {
                // The sheet is looked up again by index, because rows() read its children in the
                // same order.
                sheet().getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label + " not in " + rows);
    }

    /** Opens the settings menu and picks one of its rows. */
    private void setting(String label) {
        find(R.id.settings_button).performClick();
        pick(label);
    }

    @Test
    public void tracksSheetListsCurrentChoicesAndPicksReachThePlayer() throws Exception {
        open("p1");
        setting("Playback speed");
        // The current speed, 1x, is the marked row.
        assertEquals(List.of("0.5x", "+1x", "1.5x", "2x"), rows());
        pick("1.5x");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0.001);

        setting("Chapters"); // chapter rows always show their icon
        // Each chapter row shows its title, a bullet and its start time as mm:ss, followed by a
        // trailing space.
        assertEquals(List.of("+Start \u2022 00:00 ", "+Middle \u2022 00:01 ", "+End \u2022 00:02 "), rows());
        pick("Middle \u2022 00:01 ");
        // Picking a chapter seeks to its start time: Middle starts at 00:01, which is 1000 ms.
        assertEquals(1000, player.getCurrentTime());

        // Waits for adaptive playback to settle on 90p. The Quality sheet then marks 90p, even
        // though Default is the active choice.
        playingVideo(90);
        setting("Quality");
        assertEquals(List.of("Default", "180p", "+90p"), rows());
        pick("180p");
        playingVideo(180);
        setting("Quality");
        assertEquals(List.of("Default", "+180p", "90p"), rows());
        // Choosing Default returns to adaptive selection, which settles back on 90p.
        pick("Default");
        playingVideo(90);
        setting("Quality");
        assertEquals(List.of("Default", "180p", "+90p"), rows());

        setting("Captions");
        // Captions start on en, and picking fr moves the mark to fr.
        assertEquals(List.of("Off", "+en", "fr"), rows());
        pick("fr");
        setting("Captions");
        assertEquals(List.of("Off", "en", "+fr"), rows());
    }

    @Test
    public void saveOfflineListsVideoTracksAndSubmitEnqueuesTheChosenOnesOrShowsTheError() throws Exception {
        open(null);
        find(R.id.iv_save_offline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OptionSelectorDialog sheet = (OptionSelectorDialog) screen.getChildFragmentManager()
                .findFragmentByTag(OptionSelectorDialog.class.getName());
        RadioGroup group = sheet.requireView().findViewById(R.id.track_group);
        until(() -> group.getChildCount() > 0);
        List<String> expected = new ArrayList<>();
        // Every label adds the first audio track's bitrate to each video bitrate and divides by
        // 1024 using integer division. For example, video 100000 plus audio 64000 gives 164000 /
        // 1024, shown as 160 kbps.
        int audio = PlayerRig.ofType(player.getTracks(), C.TRACK_TYPE_AUDIO).get(0).bitrate;
        for (TrackInfo video : PlayerRig.ofType(player.getTracks(), C.TRACK_TYPE_VIDEO)) {
            expected.add("Bitrate: " + (video.bitrate + audio) / 1024 + " kbps, Size: under 1 MB");
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        assertEquals(expected, labels);
        // The dialog loads its options on a named thread. The test waits for that thread to end
        // before clicking, so the loading cannot change the dialog afterwards.
        until(() -> !PlayerRig.threadAlive("OptionSelectorDialog"));

        // The second radio button is the second video track.
        group.getChildAt(1).performClick();
        sheet.requireView().findViewById(R.id.submit_button).performClick();
        until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent add = shadowOf(app).getNextStartedService();
        // The enqueue reaches the download service as a started intent carrying the request under
        // "download_request".
        DownloadRequest request = add.getParcelableExtra("download_request");
        assertEquals("v1", request.id);
        // the second video representation, and the first audio track chosen for every download
        assertEquals(List.of(new StreamKey(0, 0, 1), new StreamKey(0, 1, 0)), request.streamKeys);

        // A dialog for a video that has no metadata must report the failure in a toast, dismiss
        // itself and never call the selection callback.
        new OptionSelectorDialog("otp-123", PlayerRig.playbackInfo("missing"), null, (o, t, c) -> {
            throw new AssertionError("no options expected");
        }, null).show(screen.getChildFragmentManager(), "failing");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("onOptionsNotReceived : SpecError{5122, metadata fetch failed: "
                + "https://dev.playback.example/api/meta/missing, status 404}", ShadowToast.getTextOfLatestToast());
        // After the failure, the dialog is no longer attached under its tag.
        assertNull(screen.getChildFragmentManager().findFragmentByTag("failing"));
    }

    @Test
    public void clearOfflineSheetSumsAgeGroupsDeletesOneAndLeavesThePlayingVideoToTheWorker() throws Exception {
        KeyStore store = KeyStore.getInstance(app);
        SQLiteDatabase db = store.getWritableDatabase();
        clear(db);
        // id, days since completion, MB
        Object[][] downloads = {{"d40", 40, 4}, {"d10", 10, 2}, {"v1", 10, 1}, {"d1", 1, 1}};
        for (Object[] d : downloads) {
            db.execSQL("INSERT INTO offline_media (media_id, status, total_bytes) VALUES (?, 5, ?)",
                    new Object[] {d[0], (long) (int) d[2] << 20});
            // Completion dates are set that many days in the past, at 86_400_000 ms per day.
            store.setCompletionDate((String) d[0], System.currentTimeMillis() - (int) d[1] * 86_400_000L);
        }
        open(null);
        setting("Clear offline videos");
        DeleteDownloadsSheet sheet = (DeleteDownloadsSheet) screen.getChildFragmentManager()
                .findFragmentByTag(DeleteDownloadsSheet.class.getName());
        View view = sheet.requireView();
        int[] ids = {R.id.week_old_size_text, R.id.week_old_count_text, R.id.month_old_size_text,
                R.id.month_old_count_text, R.id.all_size_text, R.id.all_count_text};
        Supplier<List<String>> texts = () -> {
            List<String> list = new ArrayList<>();
            for (int id : ids) {
                list.add(((TextView) view.findViewById(id)).getText().toString());
            }
            return list;
        };
        // The sizes are filled in after the sheet opens, so the test waits for the last count.
        until(() -> texts.get().get(5).length() > 0);
        // Older than a week: d40 + d10 + v1 = 7 MB, 3 videos. Older than a month: d40 only, 4 MB.
        // All: 8 MB, 4 videos.
        assertEquals(List.of("7.0 MB", "3 Videos", "4.0 MB", "1 Video", "8.0 MB", "4 Videos"), texts.get());

        // Deletes the week-old group. v1 is playing, so its row stays and it is marked instead.
        // Two rows are left: v1 and d1.
        view.findViewById(R.id.delete_week_old_button).performClick();
        until(() -> store.getDownloads(null, null).size() == 2);
        // After the deletion, the marked v1 is left out of every count. Only d1 (1 MB) remains
        // under "all", and the older groups drop to zero.
        assertEquals(List.of("0.0 KB", "0 Videos", "0.0 KB", "0 Videos", "1.0 MB", "1 Video"), texts.get());
        List<String> left = new ArrayList<>();
        for (ErrorInfo d : store.getDownloads(null, null)) {
            left.add(d.request.mediaId);
        }
        assertEquals(List.of("v1", "d1"), left);
        assertEquals(List.of("v1"), store.getMarkedIds());
        // The playing video is left to a WorkManager job tagged with its id. The job is enqueued
        // with a 30-minute initial delay.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("deletingSavedMedia_v1").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(30 * 60_000L, work.get(0).getInitialDelayMillis());
        // Empties the tables again, so the next test starts with no downloads.
        clear(db);
    }

    /** The key store outlives the test (a singleton): its download tables are emptied. */
    private static void clear(SQLiteDatabase db) {
        for (String table : new String[] {"offline_media", "completions", "marked_media"}) {
            db.delete(table, null, null);
        }
    }

    @Test
    public void aboutDialogShowsThePlayerVersion() throws Exception {
        open(null);
        setting("About the player");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.23.4", ((TextView) about.findViewById(R.id.player_version)).getText().toString());
    }

    @Test
    public void feedbackDialogPostsTheChosenReasonAndText() throws Exception {
        open(null);
        setting("Feedback");
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker reasons = first(report.getWindow().getDecorView(), NumberPicker.class);
        // setValue does not fire the change listener, so the test calls that listener itself with
        // the new value 2.
        reasons.setValue(2);
        shadowOf(reasons).getOnValueChangeListener().onValueChange(reasons, 0, 2);
        ((EditText) ((ViewGroup) reasons.getParent()).getChildAt(1)).setText("Video stalls");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The feedback response is logged under the "Utils" tag. The JSON starts after a fixed
        // prefix of 9 characters, so the answer is parsed from there.
        until(() -> !ShadowLog.getLogsForTag("Utils").isEmpty());
        JSONObject answer = new JSONObject(ShadowLog.getLogsForTag("Utils").get(0).msg.substring(9));
        assertTrue(answer.getBoolean("received"));
        // Picker value 2 is the third reason, because the picker counts from 0.
        assertEquals(app.getString(R.string.thirdOptionLabel), answer.getJSONObject("meta").getString("reason"));
        assertEquals("Video stalls", answer.getJSONObject("meta").getString("message"));
    }

    /**
     * A depth-first search that returns the first view of the type, starting from this view
     * itself. It returns null if none is found.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void captionSearchShowsMatchesOfTheSelectedTrackOrTheNoCaptionError() throws Exception {
        open(null);
        setting("Search captions");
        Dialog search = ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("tone", false);
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        until(() -> results.getChildCount() > 0);
        // Of the selected caption track's cues, only one contains "tone".
        assertEquals(1, results.getChildCount());
        View row = results.getChildAt(0);
        assertEquals("A steady tone plays.", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();
        // Tapping a result seeks to its cue's start, 1000 ms.
        assertEquals(1000, player.getCurrentTime());

        setting("Captions");
        // With captions turned off, search has no track to read, so it shows the
        // caption_not_selected message instead of results.
        pick("Off");
        setting("Search captions");
        search = ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("tone", false);
        TextView error = search.findViewById(R.id.tv_error_msg);
        until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.caption_not_selected), error.getText().toString());
    }
}
