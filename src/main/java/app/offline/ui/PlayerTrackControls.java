/*
 * setPlayer clears the marked media, reads the selected caption and starts updateProgress. That
 * refresh reposts itself every 500 ms only while the controller is visible, and hide, release and
 * detach all cancel it. The scrubbing and seek-preview flags stop the refresh from overwriting a
 * position the user is choosing. Menu methods build their rows from the player config (reached
 * through the player's ContentCatalog) and from the player's tracks. Nothing is shown unless both
 * a menu listener and a player are set.
 */
package app.offline.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.appcompat.widget.SearchView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.R;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import actions.FullscreenActionListener;
import app.media.Chapter;
import app.media.ContentInfo;
import app.media.TrackInfo;
import app.playback.util.PlaybackUtils;
import metadata.MetadataConfig;
import model.MediaQueueData;
import params.VdoParamsGenerator;

/**
 * The player's control overlay. A tap shows or hides the controller: play/pause, a seek bar with
 * the chapter markers of the video's player config, position and duration, fullscreen,
 * picture-in-picture, cast, save offline and settings. Menus go back to the host through
 * ActionCallback: onResult with type 1 (speeds), 2 (chapters), 3 (tracks) or 4 (setting keys) and
 * the index of the current row as text, onCancel to clear offline videos. Times are in ms.
 */
public class PlayerTrackControls extends FrameLayout {
    /**
     * Used when the player config gives no speed options. showSpeedMenu and getSpeedAt both read
     * speeds(), so a row index picks the same value in either.
     */
    private static final float[] DEFAULT_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * Row order of the settings menu when the player config lists no keys.
     */
    private static final List<String> DEFAULT_MENU = Arrays.asList("captions", "quality", "speed",
            "chapters", "captionSearch", "saveOffline", "clearOfflineVideos", "feedback", "aboutPlayer");
    private static final long UPDATE_INTERVAL_MS = 500;

    private final View controller;
    private final ImageButton playPauseButton;
    private final ImageButton fullscreenButton;
    private final CustomAppCompatSeekbar seekBar;
    private final TextView positionText;
    private final TextView durationText;
    private final ViewGroup castButtonContainer;
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the refresh that was posted.
     */
    private final Runnable updater = this::updateProgress;

    private VdoPlayer player;
    private VdoParamsGenerator paramsGenerator;
    private PipRequestListener pipRequestListener;
    private FullscreenActionListener fullscreenActionListener;
    private ControllerVisibilityListener visibilityListener;
    private ActionCallback menuListener;
    private CastContext castContext;
    private Dialog captionSearchDialog;
    /** The media whose chapters the seek bar marks. */
    private ContentInfo markedMedia;
    /** The caption track selected when the captions were last refreshed, null for none. */
    private TrackInfo selectedCaption;
    private int displayCutoutMode;
    private boolean fullscreen;
    private boolean savedOffline;
    private boolean pictureInPicture;
    /**
     * True from scrub start until scrub end or focus loss.
     */
    private boolean scrubbing;
    private boolean seekPreview;
    /**
     * Whether the controller was visible when the seek preview began, so that ending the preview
     * can restore that state.
     */
    private boolean showingBeforePreview;

    public PlayerTrackControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this);
        controller = findViewById(R.id.controller);
        playPauseButton = findViewById(R.id.play_pause_button);
        fullscreenButton = findViewById(R.id.fullscreen_button);
        seekBar = findViewById(R.id.seek_bar);
        positionText = findViewById(R.id.position_text);
        durationText = findViewById(R.id.duration_text);
        castButtonContainer = findViewById(R.id.cast_button_container);
        View pipButton = findViewById(R.id.pip_button);
        // Hidden on devices without the picture-in-picture feature.
        pipButton.setVisibility(context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) ? VISIBLE : GONE);

        // A tap anywhere on this view toggles the controller.
        setOnClickListener(v -> toggleController());
        playPauseButton.setOnClickListener(v -> togglePlayback());
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreenActionListener != null) {
                // Asks for the opposite of the recorded state. The state itself only changes
                // through setFullscreenState, so the icon follows the host.
                fullscreenActionListener.onFullscreenAction(!fullscreen);
            }
        });
        pipButton.setOnClickListener(v -> {
            if (pipRequestListener != null) {
                pipRequestListener.onPipRequested();
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(v -> showSettingsMenu());
        seekBar.setSeekBarChangeListener(scrubCallback);
    }

    public void setVdoParamsGenerator(VdoParamsGenerator paramsGenerator) {
        this.paramsGenerator = paramsGenerator;
    }

    public void setPlayer(VdoPlayer player) {
        this.player = player;
        // Clearing it makes the next update reapply the seek bar maximum and chapter markers, even
        // when the media object is unchanged.
        markedMedia = null;
        refreshCaptions();
        updateProgress();
    }

    /** Adds the cast button; without a cast context (no Play services) it is never shown. */
    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
        // A new button on each call; removeAllViews first means repeated calls still leave only
        // one button.
        MediaRouteButton castButton = new MediaRouteButton(getContext());
        castButtonContainer.removeAllViews();
        castButtonContainer.addView(castButton);
        CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), castButton);
    }

    public void setCastVisibility(boolean visible) {
        // Visible only if requested and a cast context was given.
        castButtonContainer.setVisibility(visible && castContext != null ? VISIBLE : GONE);
    }

    public void setPipRequestListener(PipRequestListener listener) {
        pipRequestListener = listener;
    }

    public void setFullscreenActionListener(FullscreenActionListener listener) {
        fullscreenActionListener = listener;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setMenuListener(ActionCallback listener) {
        menuListener = listener;
    }

    /** In picture-in-picture mode the controller stays hidden. */
    public void showController() {
        if (pictureInPicture) {
            return;
        }
        // Made visible first, so updateProgress sees the controller showing and schedules the next
        // refresh.
        setControllerVisibility(VISIBLE);
        updateProgress();
    }

    public void hideController() {
        // The pending refresh is cancelled before hiding, so no refresh runs while the controller
        // is gone.
        removeCallbacks(updater);
        setControllerVisibility(GONE);
    }

    public boolean isControllerShowing() {
        return controller.getVisibility() == VISIBLE;
    }

    private void setControllerVisibility(int visibility) {
        // The early return means the listener only hears real changes.
        if (controller.getVisibility() == visibility) {
            return;
        }
        controller.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(visibility);
        }
    }

    private void toggleController() {
        if (isControllerShowing()) {
            hideController();
        } else {
            showController();
        }
    }

    public void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setImageResource(fullscreen ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
    }

    /** A video saved offline is not offered for saving in the settings menu. */
    public void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
    }

    public void setPictureInPictureMode(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
        // Entering picture-in-picture hides the controller; leaving it does not bring the
        // controller back.
        if (pictureInPicture) {
            hideController();
        }
    }

    /** With the short-edges mode the window reaches under the cutout; the controller keeps clear. */
    public void setDisplayCutoutMode(int mode) {
        displayCutoutMode = mode;
        // Makes onApplyWindowInsets run again under the new mode.
        requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // The cutout's safe insets pad the controller only in short-edges mode with a cutout
        // present; in every other case the padding is reset to zero.
        if (displayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                && cutout != null) {
            controller.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        } else {
            controller.setPadding(0, 0, 0, 0);
        }
        // The insets are passed on unchanged to the default handling.
        return super.onApplyWindowInsets(insets);
    }

    /** While a gesture seeks, the controller shows the target instead of the position. */
    public void setSeekPreviewVisible(boolean visible) {
        // Only the change into preview saves the state, so repeated true calls keep the first
        // value. Example: controller hidden, then true shows it, then false hides it again. If the
        // controller was already showing, it stays.
        if (visible && !seekPreview) {
            showingBeforePreview = isControllerShowing();
            showController();
        } else if (!visible && seekPreview && !showingBeforePreview) {
            hideController();
        }
        seekPreview = visible;
    }

    public void setSeekbarProgress(int positionMs) {
        seekBar.setProgress(positionMs);
        // The text follows the bar's stored progress rather than the argument.
        positionText.setText(PlaybackUtils.INSTANCE.formatTimeMillis(seekBar.getProgress()));
    }

    /** Reads the selected caption track again, after the host changed it. */
    public void refreshCaptions() {
        // If several text tracks are current, the last one wins. The result is null with no player
        // or no text track.
        selectedCaption = null;
        for (TrackInfo track : player != null ? player.getCurrentTracks() : new TrackInfo[0]) {
            if (track.type == C.TRACK_TYPE_TEXT) {
                selectedCaption = track;
            }
        }
    }

    public void dismissMenus() {
        // Only the caption search dialog is tracked; menus shown by the host are not closed here.
        if (captionSearchDialog != null) {
            captionSearchDialog.dismiss();
            captionSearchDialog = null;
        }
    }

    public void release() {
        // Stops the refresh loop so no update runs after release.
        removeCallbacks(updater);
        dismissMenus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the refresh so it does not keep posting once the view leaves its window.
        removeCallbacks(updater);
        super.onDetachedFromWindow();
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        // At the end, play restarts from 0 instead of only flipping playWhenReady.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
        updateProgress();
    }

    /** Shows the player's state; repeats while the controller shows. */
    private void updateProgress() {
        // Removes any pending refresh first, so two refresh chains never run at once.
        removeCallbacks(updater);
        if (player == null) {
            return;
        }
        // Ended counts as not playing, so the play icon shows even if playWhenReady is still true.
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        long duration = player.getDuration();
        ContentInfo media = player.getCurrentMedia();
        // Markers are redrawn only when the duration is positive and either the media or the
        // duration changed.
        if (duration > 0 && (media != markedMedia || duration != seekBar.getMax())) {
            markedMedia = media;
            seekBar.setMax((int) duration);
            seekBar.setMarkers(playerConfig().getChapters(), duration);
        }
        // A negative duration is shown as 0.
        durationText.setText(PlaybackUtils.INSTANCE.formatTimeMillis((int) Math.max(duration, 0)));
        // While the user drags or a gesture previews a seek, the bar and text keep the chosen
        // target.
        if (!scrubbing && !seekPreview) {
            seekBar.setProgress((int) player.getCurrentTime());
            positionText.setText(PlaybackUtils.INSTANCE.formatTimeMillis((int) player.getCurrentTime()));
        }
        // The refresh is only rescheduled while the controller is visible.
        if (isControllerShowing()) {
            postDelayed(updater, UPDATE_INTERVAL_MS);
        }
    }

    private final CustomAppCompatSeekbar.ScrubCallback scrubCallback = new CustomAppCompatSeekbar.ScrubCallback() {
        @Override
        public void onFocusLost() {
            // Losing focus ends the scrub without seeking.
            scrubbing = false;
        }

        @Override
        public void onScrubStart(CustomAppCompatSeekbar bar, int pos) {
            scrubbing = true;
        }

        @Override
        public void onScrubEnd(CustomAppCompatSeekbar bar, int pos) {
            // The player only moves when the drag is released; pos is in ms.
            scrubbing = false;
            if (player != null) {
                player.seekTo(pos);
            }
        }

        @Override
        public void onScrubProgress(CustomAppCompatSeekbar bar, int progress, boolean fromUser) {
            // During a drag only the text follows the thumb.
            if (fromUser) {
                positionText.setText(PlaybackUtils.INSTANCE.formatTimeMillis(progress));
            }
        }
    };

    private MediaQueueData playerConfig() {
        // With no player, an empty config built from null stands in, so the menus see no chapters
        // and no keys.
        return player != null ? player.getContentCatalog().getPlayerConfig() : new MediaQueueData(null);
    }

    /** The speeds of the player config, else the default ones. */
    private float[] speeds() {
        // The config can be null; that case and an empty option list fall back to the defaults.
        MetadataConfig config = playerConfig().getSpecTrack().getConfig();
        List<Double> options = config != null ? config.getSpeedOptions() : null;
        if (options == null || options.isEmpty()) {
            return DEFAULT_SPEEDS;
        }
        float[] speeds = new float[options.size()];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = options.get(i).floatValue();
        }
        return speeds;
    }

    public float getSpeedAt(int position) {
        // Indexes the same array showSpeedMenu listed. An index outside it throws
        // ArrayIndexOutOfBoundsException.
        return speeds()[position];
    }

    private void showMenu(int type, Integer current, List<?> items) {
        if (menuListener != null && player != null) {
            // The current row goes to the listener as decimal text, or null when no row is
            // current.
            menuListener.onResult(type, current != null ? String.valueOf(current) : null, items);
        }
    }

    public void showSpeedMenu() {
        float[] speeds = speeds();
        List<Float> items = new ArrayList<>();
        for (float speed : speeds) {
            items.add(speed);
        }
        // The checked row is the index PlaybackUtils.nearestIndex returns for the player's current
        // speed.
        showMenu(1, player != null ? PlaybackUtils.nearestIndex(speeds, player.getPlaybackSpeed()) : null, items);
    }

    public void showChaptersMenu() {
        // Chapters are listed with no checked row.
        showMenu(2, null, playerConfig().getChapters());
    }

    /** "Off", then the caption tracks; the current one (read now: the player picks a default) is checked. */
    public void showCaptionsMenu() {
        // Refreshed first, so the checked row matches the player's current choice.
        refreshCaptions();
        List<TrackHolder> rows = new ArrayList<>();
        // Row 0 is "Off"; it holds the sentinel and index -1.
        rows.add(new TrackHolder(TrackInfo.NO_CAPTIONS, -1));
        // Stays 0 ("Off") when no caption track is selected.
        int current = 0;
        TrackInfo[] tracks = player != null ? player.getTracks() : new TrackInfo[0];
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].type == C.TRACK_TYPE_TEXT) {
                if (tracks[i].equals(selectedCaption)) {
                    // rows.size() before the add is the position this row takes. Example: with
                    // tracks [video, text A, text B] and B selected, the rows are Off, A, B and
                    // current is 2.
                    current = rows.size();
                }
                // The index is the track's position in getTracks, not its position in the menu.
                rows.add(new TrackHolder(tracks[i], i));
            }
        }
        showMenu(3, current, rows);
    }

    /** "Default" (adaptive), then the video tracks; a single selected video track is checked. */
    public void showQualityMenu() {
        List<TrackHolder> rows = new ArrayList<>();
        // Row 0 comes from DefaultTrackFactory.
        rows.add(DefaultTrackFactory.INSTANCE.invoke());
        List<TrackInfo> selected = new ArrayList<>();
        for (TrackInfo track : player != null ? player.getCurrentTracks() : new TrackInfo[0]) {
            if (track.type == C.TRACK_TYPE_VIDEO) {
                selected.add(track);
            }
        }
        int current = 0;
        TrackInfo[] tracks = player != null ? player.getTracks() : new TrackInfo[0];
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].type == C.TRACK_TYPE_VIDEO) {
                // A row is checked only when exactly one video track is selected. With several
                // selected, as with adaptive playback, row 0 stays checked.
                if (selected.size() == 1 && tracks[i].equals(selected.get(0))) {
                    current = rows.size();
                }
                rows.add(new TrackHolder(tracks[i], i));
            }
        }
        // The same menu type as the caption menu; the rows tell the two apart.
        showMenu(3, current, rows);
    }

    public void showClearOfflineMenu() {
        if (menuListener != null) {
            menuListener.onCancel();
        }
    }

    /** The setting keys of the player config, else all; without chapters or when saved, less. */
    private void showSettingsMenu() {
        // A copy, so the removals below do not change the config's list.
        List<String> keys = new ArrayList<>(playerConfig().getMenu());
        if (keys.isEmpty()) {
            keys.addAll(DEFAULT_MENU);
        }
        if (savedOffline) {
            // List.remove(Object) removes the first matching key, if present.
            keys.remove("saveOffline");
        }
        if (playerConfig().getChapters().isEmpty()) {
            // The chapters entry is dropped when the config has none, even if the config's own
            // list named it.
            keys.remove("chapters");
        }
        showMenu(4, null, keys);
    }

    /** Searches the selected caption track; a tapped caption seeks the player to it. */
    public void showCaptionSearch() {
        if (player == null) {
            return;
        }
        // Any earlier dialog is closed first, so only one search dialog exists at a time.
        dismissMenus();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vdo_caption_search_dialog_view, null, false);
        AppCompatTextView errorText = view.findViewById(R.id.tv_error_msg);
        Dialog dialog = new AlertDialog.Builder(getContext()).setView(view).create();
        // A tap seeks to the caption's start and closes the dialog.
        CaptionAdapter adapter = new CaptionAdapter(getContext(), caption -> {
            player.seekTo(caption.getStartTime());
            dismissMenus();
        });
        RecyclerView results = view.findViewById(R.id.rv_search_result);
        results.setLayoutManager(new LinearLayoutManager(getContext()));
        results.setAdapter(adapter);
        CaptionLoadCallback callback = new CaptionLoadCallback(errorText, adapter, this);
        ((SearchView) view.findViewById(R.id.et_search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; searching is driven by
                // text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query clears the results and hides the error without searching.
                if (query.isEmpty()) {
                    adapter.clearResults();
                    errorText.setVisibility(GONE);
                } else {
                    // Every non-empty change starts a search, and results arrive through the
                    // callback.
                    player.searchCaptions(query, callback);
                }
                return true;
            }
        });
        // Kept so dismissMenus and release can close the dialog.
        captionSearchDialog = dialog;
        dialog.show();
    }

    /** One row of a track menu: a track of the player (or none, the Default row) and its index. */
    public static class TrackHolder implements Serializable {
        private final TrackInfo track;
        private final int index;

        public TrackHolder(TrackInfo track, int index) {
            this.track = track;
            this.index = index;
        }

        /** The Default row, which holds no track, selects adaptive video. */
        public TrackInfo getTrack() {
            // A holder with no track gives the NO_VIDEO sentinel, which callers match by
            // reference.
            return track != null ? track : TrackInfo.NO_VIDEO;
        }

        @Override
        public String toString() {
            // A null track reads "Default"; a sentinel (negative id) reads "Off".
            if (track == null || track.id < 0) {
                return track == null ? "Default" : "Off";
            }
            if (track.type == C.TRACK_TYPE_VIDEO) {
                // For example, height 720 gives "720p", and height 0 with bitrate 1 500 000 gives
                // "1500 kbps".
                return track.height > 0 ? track.height + "p" : track.bitrate / 1000 + " kbps";
            }
            // For example, a text track at index 2 with no language shows "Track 3".
            return track.language != null ? track.language : "Track " + (index + 1);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both the index and the track's values match.
            return o instanceof TrackHolder && index == ((TrackHolder) o).index
                    && Objects.equals(track, ((TrackHolder) o).track);
        }

        @Override
        public int hashCode() {
            return Objects.hash(track, index);
        }
    }

    public interface PipRequestListener {
        void onPipRequested();
    }

    public interface ControllerVisibilityListener {
        /**
         * Receives VISIBLE or GONE, and only when the value actually changes.
         */
        void onVisibilityChange(int visibility);
    }
}
