/*
 * Hosts a VdoPlayerSupportFragment child together with a control view and a cast panel, and routes
 * one PlayRequest between the local VdoPlayer and a CastPlayer. Setup runs in a fixed order:
 * setPlayerInitListener starts player initialization, controlsInitListener wires the controls and
 * a playback listener, and onLoaded records the request, queries the download manager and builds a
 * media session. Fullscreen works by moving the controls container out of its layout slot into a
 * black LinearLayout attached to the activity content view, and back again on exit. The fields
 * fullscreen, orientation and savedOffline are shared by the lifecycle callbacks, the back handler
 * and the download and cast listeners. When controls are disabled, through arguments or XML
 * attributes, most callbacks return early and only layout resizing remains.
 */
package com.ralronia.aegis.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import actions.FullscreenActionListener;
import actions.PipRequestHandler;

import casting.CastPlayer;
import casting.CastSessionListener;

import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import app.util.AppLog;

import app.offline.ui.ActionCallback;
import app.offline.ui.AudioFocusHelper;
import app.offline.ui.DeleteDownloadsSheet;
import app.offline.ui.OptionSelectorDialog;
import app.offline.ui.PlayerTrackControls;
import app.offline.ui.TrackSelectionDialog;
import app.offline.ui.ValueCallback;
import controls.VideoGestureListener;

import app.guard.UsageGuard;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.Chapter;
import model.SpecError;
import app.media.TrackInfo;

import app.download2.DownloadOptions;
import app.download2.DownloadSelection;
import offline.DownloadSelections;
import app.download2.ErrorInfo;
import app.download2.VdoDownloadManager;

import org.json.JSONException;

import app.playback.PlayRequest;

import app.download.KeyStore;

import app.playback.util.NetworkStateLiveData;
import app.playback.util.PlaybackUtils;

import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

/**
 * Fragment that encapsulates a VdoPlayer UI view.
 */
public class VdoPlayerUIFragment extends Fragment implements CastSessionListener {
    /**
     * These three values are copied from each loaded PlayRequest in onLoaded, written to and read
     * back from the saved instance state, and passed to the offline and report dialogs.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String customPlayerId;
    /**
     * Package-private. It is added to the player only inside onInitializationSuccess, so it must
     * be assigned before initialization reports success or it is never attached.
     */
    VdoPlayer.PlaybackEventListener externalPlayerListener;
    /**
     * Called without a null check from both controlsInitListener callbacks, so it must be set
     * first, which setPlayerInitListener does before it starts initialization.
     */
    private PlayerHost.InitializationListener playerInitListener;

    /**
     * The local player given by initialization. castPlayer is created in onResume and released in
     * onStop or onDestroyView, depending on the API level.
     */
    private VdoPlayer player;
    private CastContext castContext;
    private CastConnectView castConnectView;
    private CastPlayer castPlayer;

    /**
     * The player that media is currently routed to. switchPlayer compares against it to skip
     * redundant switches, and onLoaded sets it directly.
     */
    private VdoPlayer currentPlayer;

    /**
     * Created lazily by onCreate or setShowControls. Public methods that call check() on it
     * (setPlayerFragmentMode, setPlayerInitListener, setPlaybackSpeed) need it to exist, so they
     * must not run before onInflate or onCreate.
     */
    private UsageGuard helper;
    private VdoPlayerControlView controlView;
    private RelativeLayout defaultContainer;
    private RelativeLayout controlsContainer;
    /**
     * Created lazily by createFullscreenLayout. It is attached to the activity content view only
     * while the controls are moved into it.
     */
    LinearLayout fullscreenLayout;
    /**
     * Captured in onViewCreated from the child player view. Restored when the orientation is
     * neither landscape nor portrait, and in one portrait case of onConfigurationChanged. Stays
     * null if the child fragment was not found.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;

    /**
     * The activity's requested orientation at view creation. setFullscreen(false) requests it
     * again, undoing the portrait or landscape lock set when entering fullscreen.
     */
    private int savedOrientation;

    private TextView statusText;
    private TextView detailText;
    private RelativeLayout overlayLayout;

    /**
     * Starts true, so onActivityCreated first shows the check mark with no click action. It turns
     * false only after checkDownloadStatus results or download events call markNotSavedOffline.
     */
    private volatile boolean savedOffline = true;
    /**
     * Null until the first onLoaded. While it is null, switchPlayer returns early and loadMedia
     * does nothing.
     */
    private PlayRequest mediaItem = null;
    private AudioFocusHelper audioFocusHelper;

    private MediaSessionCompat mediaSession;

    private StringResolver resolver = null;
    /**
     * Taken from the outgoing player in switchPlayer and used as the autoplay flag of the rebuilt
     * request. onPlayerStateChanged also overwrites it.
     */
    private boolean playWhenReady = false;

    private boolean fullscreen = false;
    private boolean fullscreenEnabled = true;
    private boolean controlsEnabled = true;

    /**
     * The latest orientation, refreshed in onConfigurationChanged and read by onHiddenChanged.
     * wasLandscape is set once landscape has been seen (at view creation, or with a
     * portrait-shaped video) and is never cleared here.
     */
    private int orientation;
    private boolean wasLandscape = false;
    /**
     * Set when the fragment is hidden. restoreFullscreenState consumes it once, in a non-landscape
     * orientation.
     */
    private boolean restoreFullscreen = false;
    /**
     * Holds the about or report dialog opened from the menu so that dismissDialogs can close it.
     */
    private Dialog dialog = null;

    private final String tag = "VdoPlayerUIFragment";

    private VdoPlayerSupportFragment playerFragment;
    private FullscreenActionListener fullscreenListener;

    /**
     * Forwards the mode unchanged to the child player fragment. It does nothing if that fragment
     * was not found in onViewCreated.
     */
    public void setPlayerFragmentMode(int mode) {
        helper.check();
        if (playerFragment != null) {
            playerFragment.setResizeMode(mode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowControls may have created the guard already, during onInflate, which the platform
        // calls before onCreate.
        if (helper == null) {
            helper = UsageGuard.of(requireContext());
        }
        Bundle args = getArguments();
        if (args != null) {
            // The flag is applied only when the key is present. Because onCreate runs after
            // onInflate, an argument value overrides the XML attribute.
            if (args.containsKey("showControls")) {
                boolean showControls = args.getBoolean("showControls", true);
                setShowControls(showControls);
            }
        }
    }

    /**
     * Builds the container but does not attach it. It starts as GONE and is attached to the
     * activity content view only by moveControlsToFullscreen.
     */
    void createFullscreenLayout() {
        fullscreenLayout = new LinearLayout(getActivity());
        fullscreenLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenLayout.setGravity(Gravity.CENTER);
        fullscreenLayout.setBackgroundColor(Color.BLACK);
        fullscreenLayout.setOrientation(LinearLayout.VERTICAL);
        fullscreenLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The network-state LiveData is observed with the view lifecycle owner, so observation
        // ends with the view. Each value it emits sets cast button visibility through
        // onCastStateChanged.
        if (controlsEnabled) {
            NetworkStateLiveData networkStateLiveData = new NetworkStateLiveData(new WeakReference<>(requireContext().getApplicationContext()));
            networkStateLiveData.observe(this.getViewLifecycleOwner(), this::onCastStateChanged);
        }
        return inflater.inflate(R.layout.vdo_support_fragment, container, false);
    }

    /**
     * The offset is scaled by 1000 before it is added to the current time. For example, an offset
     * of 10 at 5000 gives 15000 for both the seek preview position and the seek target.
     */
    void seekByOffset(int offset) {
        helper.check();
        if (player != null) {
            controlView.setSeekPreviewVisible(true);
            controlView.setSeekbarProgress((int) (player.getCurrentTime() + 1000 * offset));
            player.seekTo(player.getCurrentTime() + offset * 1000L);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Reads the fragment's XML attributes. fullscreenEnabled defaults to true when the
        // attribute is absent.
        TypedArray a = requireActivity().obtainStyledAttributes(attrs, R.styleable.VdoPlayerUIFragment);
        fullscreenEnabled = a.getBoolean(R.styleable.VdoPlayerUIFragment_fullscreenEnabled, true);

        // showControls is applied only when the attribute is set, so an absent attribute leaves
        // controlsEnabled at its default of true.
        if (a.hasValue(R.styleable.VdoPlayerUIFragment_showControls)) {
            boolean showControls = a.getBoolean(R.styleable.VdoPlayerUIFragment_showControls, true);
            setShowControls(showControls);
        }
        // A TypedArray must be recycled after use. Nothing reads from it after this call.
        a.recycle();
    }

    /**
     * Creates the guard itself because it can run from onInflate, before onCreate has created it.
     */
    private void setShowControls(boolean showControls) {
        if (helper == null) {
            helper = UsageGuard.of(requireContext());
        }
        helper.check();
        controlsEnabled = showControls;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!controlsEnabled) {
            return;
        }
        // On API 23 and lower, the control view and cast player are released here. On higher
        // levels onStop does it. The listener is cleared before release, and the field is nulled
        // so that onResume builds a new CastPlayer.
        if (Util.SDK_INT <= 23) {
            controlView.release();
            if (castPlayer != null) {
                castPlayer.setSessionListener(null);
                castPlayer.release();
            }
            castPlayer = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!controlsEnabled) {
            return;
        }
        // The fullscreen layout may not exist yet if fullscreen was never entered, and the hidden
        // branch needs it.
        if (fullscreenLayout == null) {
            createFullscreenLayout();
        }
        if (hidden) {
            // If the fragment is already fullscreen in landscape, the controls stay where they are
            // and restoreFullscreen is not set.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && fullscreenLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            moveControlsToFullscreen();
            restoreFullscreen = true;
        } else {
            // When the fragment is shown again, restoreFullscreenState runs after a short delay
            // instead of immediately.
            scheduleFullscreenCheck();
        }
        // A visibility change while the lifecycle is only CREATED finishes the host activity.
        if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            getActivity().finish();
        }
    }


    /**
     * Works only with the built-in controls. Otherwise it logs an error and leaves the layout
     * unchanged.
     */
    public void enterFullscreen() {
        if (!controlsEnabled) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage fullscreen mode within your custom implementation.");
            return;
        }
        setFullscreen(true);
    }

    public void exitFullscreen() {
        if (!controlsEnabled) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage exit fullscreen mode within your custom implementation.");
            return;
        }
        setFullscreen(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child fragment is resumed before the controls check, so this happens in both modes.
        // playerFragment must have been found in onViewCreated.
        playerFragment.onResume();
        if (!controlsEnabled) {
            return;
        }
        if (!PlaybackUtils.INSTANCE.isSupported(requireContext())) {
            return;
        }
        // A new cast player is created on a resume after onStop or onDestroyView released and
        // cleared the previous one; after a pause alone the previous one is kept. castContext
        // exists only when the same support check in onViewCreated passed.
        if (castPlayer == null) {
            // The listener is registered so that onCastConnected and onCastDisconnected reach this
            // fragment. It is removed again before release.
            castPlayer = new CastPlayer(this.castContext);
            castPlayer.setSessionListener(this);
        }

        // With an existing cast session, media moves to the cast player only if it is connected,
        // and otherwise to the local player. Without a session, the known request is only synced
        // to the cast player.
        if (this.castContext.getSessionManager().getCurrentCastSession() != null) {
            switchPlayer(castPlayer.isConnected() ? castPlayer : player);
        } else if (mediaItem != null){
            castPlayer.syncMedia(mediaItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(tag, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        if (!controlsEnabled) {
            return;
        }
        // Both keys are written only when otp and playbackInfo are set. customPlayerId may be
        // stored as null. onViewCreated reads all three back.
        if (otp != null && playbackInfo != null) {
            outState.putString("otp", otp);
            outState.putString("playbackInfo", playbackInfo);
            outState.putString("customPlayerId", customPlayerId);
        }
    }

    @Override
    public void onStart() {
        helper.check();
        Log.d(tag, "onStart called");
        super.onStart();
        if (!controlsEnabled) {
            return;
        }

        // The download listener and the picture-in-picture consumer are registered here and
        // removed in onStop, which pairs each start with one removal.
        VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());
        manager.addListener(downloadEventListener);

        if (getActivity() != null) {
            getActivity().addOnPictureInPictureModeChangedListener(pipInfoConsumer);
        }
    }

    @Override
    public void onStop() {
        helper.check();
        Log.d(tag, "onStop called");
        if (!controlsEnabled) {
            super.onStop();
            return;
        }
        // Undoes the registrations made in onStart, then abandons audio focus and releases the
        // media session. super.onStop runs last on both branches.
        VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());
        manager.removeListener(downloadEventListener);
        // Above API 23, release happens here instead of in onDestroyView. castPlayer is nulled so
        // that the next onResume creates a new one.
        if (Util.SDK_INT > 23) {
            controlView.release();
            if (castPlayer != null) {
                castPlayer.setSessionListener(null);
                castPlayer.release();
            }
            castPlayer = null;
        }

        if (getActivity() != null) {
            getActivity().removeOnPictureInPictureModeChangedListener(pipInfoConsumer);
        }

        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.v(tag, "onCreate called");

        // The orientation and the default layout parameters are captured before the controls
        // check, because setFullscreen and onConfigurationChanged use them in both modes.
        savedOrientation = requireActivity().getRequestedOrientation();
        // findFragmentById returns null if the layout has no playerFragment. In that case
        // defaultLayoutParams stays null.
        playerFragment = (VdoPlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.playerFragment);
        if (playerFragment != null) {
            defaultLayoutParams = playerFragment.getView().getLayoutParams();
        }

        controlsContainer = (RelativeLayout) view.findViewById(R.id.controlsContainer);
        defaultContainer = (RelativeLayout) view.findViewById(R.id.fullscreenContainer);

        if (!controlsEnabled) {
            return;
        }
        // Restores the identifiers saved by onSaveInstanceState. Each one may come back null.
        if (savedInstanceState != null) {
            otp = savedInstanceState.getString("otp");
            playbackInfo = savedInstanceState.getString("playbackInfo");
            customPlayerId = savedInstanceState.getString("customPlayerId");
        }

        // castContext is created only when playback is supported. onResume relies on the same
        // check before it touches castContext.
        if (PlaybackUtils.INSTANCE.isSupported(requireContext())) {
            castContext = CastContext.getSharedInstance(requireContext());
        }

        // The back callback is bound to the view lifecycle owner, so it is removed automatically
        // when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), backPressedCallback);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);

        if (requireActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }

        audioFocusHelper = new AudioFocusHelper(requireContext(), this.audioFocusListener);

        overlayLayout = (RelativeLayout) view.findViewById(R.id.overlayLayout);
        overlayLayout.setVisibility(View.GONE);

        statusText = (TextView) view.findViewById(R.id.statusText);
        statusText.setVisibility(View.GONE);

        detailText = (TextView) view.findViewById(R.id.detailText);
        detailText.setVisibility(View.GONE);


        controlView =  (VdoPlayerControlView) view.findViewById(R.id.vdoPlayerControlView);
        controlView.findViewById(R.id.iv_save_offline).setOnClickListener(saveOfflineClickListener);

        castConnectView =  (CastConnectView) view.findViewById(R.id.castConnectView);
        castConnectView.setCastVideoPlayerListener(castVideoPlayerListener);
        // With a connected cast session, the cast panel replaces the controls. Without cast
        // support or a session, only the controls show.
        if (this.castContext != null) {
            controlView.setCastContext(this.castContext);

            castConnectView.setCastContext(this.castContext);
            if (this.castContext.getSessionManager().getCurrentCastSession() != null
                    && this.castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                castConnectView.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.GONE);
            } else {
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility((View.VISIBLE));
            }
        } else {
            castConnectView.setVisibility(View.GONE);
            controlView.setVisibility((View.VISIBLE));
        }

        // The controller starts hidden. onSystemUiVisibilityChange and picture-in-picture changes
        // can show it later.
        setControlsVisible(false);

        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wasLandscape = true;
        }

        // The window's display cutout mode exists only from API 28 (P). Any exception while
        // reading it is logged and then ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                controlView.setDisplayCutoutMode(requireActivity().getWindow()
                        .getAttributes().layoutInDisplayCutoutMode);
            } catch (Exception e) {
                AppLog.error(tag, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!controlsEnabled) {
            return;
        }
        // Paints the offline button from the current flag. Before any download query this shows
        // the saved state, because the flag starts true.
        if (savedOffline) {
            markSavedOffline();
        } else {
            markNotSavedOffline();
        }
    }

    @Override
    public void onCastConnected() {
        if (!controlsEnabled) {
            return;
        }
        // A connection reported before onResume has created the cast player is ignored.
        if (castPlayer == null) {
            return;
        }
        // switchPlayer carries the local position and play state into the request before loading
        // it on the cast player. The local player is then paused.
        switchPlayer(castPlayer);
        if (player != null) {
            player.setPlayWhenReady(false);
        }

        castConnectView.setVisibility(View.VISIBLE);
        castConnectView.updateStatus(true, playbackInfo, castPlayer.getDeviceName());
        controlView.setVisibility(View.GONE);
    }

    @Override
    public void onCastDisconnected() {
        if (!controlsEnabled) {
            return;
        }
        // Returns media to the local player. switchPlayer resumes it from the cast player's
        // position, or from the stored position when that position is 0.
        switchPlayer(player);
        castConnectView.updateStatus(false, playbackInfo, null);
        castConnectView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        helper.check();
        // Before newConfig is applied, wasLandscape is set when resources report landscape and the
        // video is taller than wide. For example, a 720x1280 video has a ratio of 0.5625.
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && player != null &&
                player.getVideoSize() != null && player.getVideoSize().getAspectRatio() < 1.0) {
            wasLandscape = true;
        }

        orientation = newConfig.orientation;

        // Without built-in controls, only the player view is resized: full height in landscape and
        // wrap-content in portrait. Other orientations leave the view as it is.
        if (!controlsEnabled) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            String orientationStr;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationStr = "LANDSCAPE";
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationStr = "PORTRAIT";
            } else {
                orientationStr = "UNKNOWN";
            }
            Log.i(tag, "new orientation " + orientationStr);
            super.onConfigurationChanged(newConfig);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
            } else {
                // In portrait, outside fullscreen, after landscape was seen: wrap-content if
                // resources already report portrait, otherwise the parameters captured in
                // onViewCreated. In every other non-landscape case, height depends on the
                // fullscreen flag.
                if (wasLandscape && !fullscreen) {
                    int currentOrientation = getResources().getConfiguration().orientation;
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        playerFragment.requireView().setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        playerFragment.requireView().setLayoutParams(defaultLayoutParams);
                    }
                } else {
                    playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT :
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0, 0 , 0, 0);
            }
            // Window flags are reapplied after each orientation change so they match the
            // fullscreen flag.
            applySystemUiFlags();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * playerFragment must already exist, which means onViewCreated has run, because initialization
     * starts immediately.
     */
    public void setPlayerInitListener(PlayerHost.InitializationListener listener) {
        helper.check();
        playerInitListener = listener;
        // The player fragment is initialized right away. The listener must be non-null by the time
        // initialization reports back, because controlsInitListener forwards to it unchecked.
        attachPlayerInitListener();
    }

    /**
     * The speed is passed straight to the child player fragment, which must exist for it to take
     * effect.
     */
    public void setPlaybackSpeed(float value) {
       helper.check();
       if (playerFragment != null) {
            playerFragment.setPlaybackSpeed(value);
       }
    }

    /**
     * Same decision as backPressedCallback, except that it ignores fullscreenEnabled and never
     * forwards the press to the activity when nothing was consumed.
     */
    public void handleBackPress() {
        if (isTelevision() && controlView.isControllerShowing()) {
            controlView.hideController();
        } else {
            if (!isTelevision()) {
                if (fullscreen && (fullscreenLayout == null || fullscreenLayout.getVisibility() == View.VISIBLE)) {
                    setFullscreen(false);
                    controlView.setFullscreenState(false);
                }
            }
        }
    }

    /**
     * Always returns true, so fullscreen requests from the controls are reported as handled.
     */
    private boolean requestFullscreen(boolean fullscreen) {
        setFullscreen(fullscreen);
        return true;
    }

    /**
     * Moves the current request from currentPlayer to the target player. Nothing happens when the
     * target is already current or no request has loaded.
     */
    private void switchPlayer(VdoPlayer player) {
        if (currentPlayer == player) {
            return;
        }
        if (mediaItem == null) {
            return;
        }
        if (currentPlayer != null) {
            playWhenReady = currentPlayer.getPlayWhenReady();
            long position = currentPlayer.getCurrentTime();
            // A position of 0 falls back to the stored position for the media id. For example, a
            // stored "42000" gives a resume time of 42000. A missing or unparsable value gives 0.
            if (position == 0L) {
                try {
                    position = Integer.parseInt(KeyStore.getInstance(getContext())
                            .getPosition(mediaItem.mediaId).first);
                } catch (Exception e) {
                    position = 0L;
                }
            }

            // The request is rebuilt with the outgoing player's position and play state, so the
            // incoming player continues from the same point.
            mediaItem = mediaItem.toBuilder()
                            .setResumeTime((int) position)
                            .setAutoplay(playWhenReady)
                            .build();
        }

        // The player being left is stopped. A null target stops the current player, a local target
        // stops the cast player, and a cast target stops the local player.
        if (player == null) {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } else if (player != castPlayer) {
            if (castPlayer != null) {
                castPlayer.stop();
            }
        } else {
            if (this.player != null) {
                this.player.stop();
            }
        }
        currentPlayer = player;
        loadMedia(player);
    }

    private void onOptionsSelected(DownloadOptions sources, int[] indexes, boolean isClear) {
        // Logs the chosen indexes, then hands them to enqueueDownload unchanged.
        Log.i(tag, indexes.length + " options selected: "  + Arrays.toString(indexes));
        enqueueDownload(sources, indexes, isClear);
    }

    /**
     * Acts only while the button shows not-saved. Any matching download, or a request missing
     * playbackInfo or accessToken, switches it to saved. Unlike updateOfflineButton, it never
     * reverts a saved state.
     */
    private void updateOfflineButtonIfIdle(PlayRequest request, List list) {
        if (savedOffline) {
            return;
        }
        if (!list.isEmpty() || request.playbackInfo == null || request.accessToken == null) {
            markSavedOffline();
        } else {
            markNotSavedOffline();
        }
    }

    /**
     * Only shows or hides the controller. Controller visibility changes flow back through
     * controllerVisibilityListener.
     */
    private void setControlsVisible(boolean visible) {
        Log.v(tag,(visible ? "show" : "hide") + " controls");
        if (visible) {
            controlView.showController();
        } else {
            controlView.hideController();
        }
    }

    /**
     * The download arrow gets the click handler that opens the offline dialog, and the cast button
     * is shown. markSavedOffline does the reverse.
     */
    private void markNotSavedOffline() {
        savedOffline = false;
        ImageButton img = (ImageButton) controlView.findViewById(R.id.iv_save_offline);
        img.setImageResource(R.drawable.download_arrow);
        img.setOnClickListener(saveOfflineClickListener);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }


    /**
     * The check mark has no click handler, so the dialog cannot reopen from the button, and the
     * cast button is hidden.
     */
    private void markSavedOffline() {
        savedOffline = true;
        ImageButton img = (ImageButton) controlView.findViewById(R.id.iv_save_offline);
        img.setImageResource(R.drawable.check_mark);
        img.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void setFullscreen(boolean fullscreen) {
        Log.v(tag, (fullscreen ? "enter": "exit") + " fullscreen");
        // Needed in both directions: exitFullscreenLayout reads the layout, and
        // moveControlsToFullscreen attaches it.
        if (fullscreenLayout == null) {
            createFullscreenLayout();
        }
        // Example: a 1920x1080 video has a ratio of about 1.78, which locks sensor landscape. A
        // 1080x1920 video has a ratio of 0.5625, which locks sensor portrait.
        if (fullscreen) {
            // The orientation is not requested when this runs from onConfigurationChanged, so a
            // call that is already reacting to a rotation does not request a new one, nor before
            // the player knows the video size.
            if (!PlaybackUtils.INSTANCE.isCalledFrom("onConfigurationChanged") && player != null
                    && player.getVideoSize() != null) {
                double aspectRatio = player.getVideoSize().getAspectRatio();
                if (aspectRatio < 1.0) {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (aspectRatio >= 1.0) {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.fullscreen = true;
            moveControlsToFullscreen();
        } else {
            // Restores the orientation captured in onViewCreated. The resize below reads the
            // orientation resources currently report, which can still be the pre-request one.
            requireActivity().setRequestedOrientation(savedOrientation);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                playerFragment.requireView().setLayoutParams(defaultLayoutParams);
            }
            this.fullscreen = false;
            exitFullscreenLayout();
        }
        // The fits-system-windows flags are cleared on both views whenever the mode changes.
        if (controlView != null) {
            controlView.setFitsSystemWindows(false);
            playerFragment.getView().setFitsSystemWindows(false);
        }
        applySystemUiFlags();
        // The listener receives the final state after the views and window flags have been
        // updated.
        if (this.fullscreenListener != null) {
            this.fullscreenListener.onFullscreenAction(this.fullscreen);
        }
    }

    private void exitFullscreenLayout() {
        // Acts only while the controls container sits inside the fullscreen layout, so a second
        // call does nothing. It moves the container back, then hides and detaches the layout.
        if (fullscreenLayout.findViewById(R.id.controlsContainer) != null) {
            controlsContainer = (RelativeLayout) fullscreenLayout.findViewById(R.id.controlsContainer);
            fullscreenLayout.removeView(controlsContainer);
            defaultContainer.addView(controlsContainer);
            fullscreenLayout.setVisibility(View.GONE);
            ViewGroup contentView = (ViewGroup) requireActivity().findViewById(android.R.id.content);
            contentView.removeView(fullscreenLayout);
        }
    }

    /**
     * Replaces any earlier session. Its callback captures the player at this moment, so the
     * session must be rebuilt after the player changes, as onLoaded does.
     */
    private void setupMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(requireActivity(), tag);
        mediaSession.setActive(true);

        // Registers the session controller on the activity so that media keys reach this session.
        MediaControllerCompat.setMediaController(requireActivity(), mediaSession.getController());

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mediaSession.setMetadata(metadata);

        MediaSessionCallback callback = new MediaSessionCallback(player);
        mediaSession.setCallback(callback);

        // player states 1 and 4 are idle and ended
        int state = player == null || player.getPlaybackState() == Player.STATE_IDLE
                || player.getPlaybackState() == Player.STATE_ENDED
                || !player.getPlayWhenReady()
                ? PlaybackStateCompat.STATE_PAUSED
                : PlaybackStateCompat.STATE_PLAYING;
        // Play, pause and play/pause are advertised here. updatePlaybackState later reuses these
        // actions from the controller. With no player, no state is published.
        if (player != null) {
            setPlaybackState(state, PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE,
                    player.getCurrentTime(), player.getPlaybackSpeed());
        }
    }

    private void attachPlayerInitListener() {
        /* the fragment's own initialization listener wires up the controls
         * before forwarding the result to playerInitListener
         */
        playerFragment.initialize(controlsInitListener);
    }

    /**
     * True only when the UI mode type is television. On TV, back first hides the controller
     * instead of leaving fullscreen.
     */
    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        int mode = uiModeManager.getCurrentModeType();
        return mode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Finds each child dialog by the class-name tag it was shown with, then closes the control
     * view menus and the held dialog. Called when picture-in-picture starts.
     */
    private void dismissDialogs() {
        Fragment trackSelectionDialog = getChildFragmentManager().findFragmentByTag(TrackSelectionDialog.class.getName());
        if (trackSelectionDialog != null) {
            ((TrackSelectionDialog) trackSelectionDialog).dismiss();
        }

        Fragment deleteDownloadsDialog = getChildFragmentManager().findFragmentByTag(DeleteDownloadsSheet.class.getName());
        if (deleteDownloadsDialog != null) {
            ((DeleteDownloadsSheet) deleteDownloadsDialog).dismiss();
        }

        Fragment videoDownloadSelectorDialog = getChildFragmentManager().findFragmentByTag(OptionSelectorDialog.class.getName());
        if (videoDownloadSelectorDialog != null) {
            ((OptionSelectorDialog) videoDownloadSelectorDialog).dismiss();
        }

        if (controlView != null) {
            controlView.dismissMenus();
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    void onSystemUiVisibilityChange(int flags) {
        Log.v(tag, "onSystemUiVisibilityChange");
        // Any visibility flags without the fullscreen bit, for example the system bars coming
        // back, make the controller visible.
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.v(tag, "system ui visible, making controls visible");
            setControlsVisible(true);
        }
    }

    private void restoreFullscreenState() {
        // Runs after a delay, so the fragment may be detached by then. It returns early in that
        // case.
        if (getActivity() == null) {
            return;
        }
        // In landscape, only the fullscreen button state is set and restoreFullscreen is left for
        // a later check. Otherwise the flag is consumed once and the layout is moved to match the
        // fullscreen flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlView.setFullscreenState(true);
        } else if (restoreFullscreen) {
            restoreFullscreen = false;
            if (fullscreen) {
                controlView.setFullscreenState(true);
                moveControlsToFullscreen();
            } else {
                controlView.setFullscreenState(false);
                exitFullscreenLayout();
            }
        }
    }

    /**
     * Keeps the actions already published and changes only the state, position and speed. It does
     * nothing until setupMediaSession has created a session.
     */
    private void updatePlaybackState(int playbackState, long position, float speed) {
        if (mediaSession == null) {
            return;
        }
        setPlaybackState(playbackState, mediaSession.getController().getPlaybackState().getActions(), position, speed);
    }

    private void setPlaybackState(
            int playbackState,
            long availableActions,
            long position,
            float speed) {
        if (mediaSession == null) {
            return;
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(availableActions)
                .setState(playbackState, position, speed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    // add parent controls view in fullScreen layout
    private void moveControlsToFullscreen() {
        // getActivity must be non-null here. The layout is detached from any previous parent
        // first, because a view with a parent cannot be added to another ViewGroup.
        ViewGroup contentView = (ViewGroup) getActivity()
                .findViewById(android.R.id.content);
        if (fullscreenLayout.getParent() != null) {
            ((ViewGroup) fullscreenLayout.getParent()).removeView(fullscreenLayout);
        }
        contentView.addView(fullscreenLayout);
        // Clears whatever the layout held, then moves the controls container over from its default
        // slot and shows the layout.
        fullscreenLayout.removeAllViews();
        defaultContainer.removeView(controlsContainer);
        fullscreenLayout.addView(controlsContainer);
        fullscreenLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the offline dialog with the identifiers from the last load, which may be null before
     * any load.
     */
    private void onSaveClick(View view) {
        showOfflineDialog(otp, playbackInfo, customPlayerId);
    }

    /**
     * Maps media-session play and pause onto the player captured when the session was built. The
     * skip callbacks only defer to the base class.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;

        public MediaSessionCallback(VdoPlayer player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }
    }

    /**
     * Called at the end of every setFullscreen with the resulting state.
     */
    public void setFullscreenListener(FullscreenActionListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    /**
     * Both branches set the same decor flags, replacing any others. The only difference is whether
     * the window FLAG_FULLSCREEN is added or cleared. The control view's button state is then
     * synced.
     */
    private void applySystemUiFlags() {
        if (getActivity() == null) {
            return;
        }
        int UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullscreen) {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(UI_FLAGS);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(UI_FLAGS);
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (controlView != null) {
            controlView.setFullscreenState(fullscreen);
        }
    }

    /**
     * Passes the picture-in-picture mode to the control view, hides the controller, and schedules
     * a fullscreen check. Dialogs are dismissed only when entering the mode.
     */
    private void onPictureInPictureChanged(PictureInPictureModeChangedInfo info) {
        setControlsVisible(info.isInPictureInPictureMode());
        controlView.setPictureInPictureMode(info.isInPictureInPictureMode());
        controlView.hideController();
        scheduleFullscreenCheck();
        if (info.isInPictureInPictureMode()) {
            dismissDialogs();
        }
    }

    private void loadMedia(VdoPlayer player) {
        // An active remote session takes precedence: the request is synced to the cast player
        // whatever the target is. For a cast target, load is used only when sync returns false. A
        // local target is prepared, then loaded.
        if (castPlayer != null && castPlayer.isRemoteSessionActive()) {
            if (mediaItem != null) {
                castPlayer.syncMedia(mediaItem);
            }
        } else if (player != null && mediaItem != null) {
            if (player == castPlayer) {
                if (!castPlayer.syncMedia(mediaItem)) {
                    castPlayer.load(mediaItem);
                }
            } else {
                playerFragment.prepareForLoad();
                player.load(mediaItem);
            }
        }
    }

    private void refreshControls() {
        controlView.refreshCaptions();
    }

    /**
     * A Handler created without a looper uses the calling thread's looper, so the check runs on
     * the same thread after 200 ms.
     */
    private void scheduleFullscreenCheck() {
        new Handler().postDelayed(this::restoreFullscreenState, 200);
    }

    /**
     * Receives each value emitted by the network-state LiveData set up in onCreateView, and shows
     * or hides the cast button accordingly.
     */
    private void onCastStateChanged(Boolean status) {
        controlView.setCastVisibility(status);
    }

    /**
     * The tag is the class name so that dismissDialogs can find this dialog again.
     */
    private void showOfflineDialog(String otp, String playbackInfo, String customPlayerId) {
        OptionSelectorDialog videoDownloadSelectorDialog =
            new OptionSelectorDialog(otp, playbackInfo, customPlayerId, this.offlineListener, this.resolver);
        videoDownloadSelectorDialog.show(getChildFragmentManager(), OptionSelectorDialog.class.getName());
    }

    /**
     * Requires mediaItem, so it must follow onLoaded. The download folder is set only when it is
     * non-empty. isClear selects enqueueClear, and otherwise enqueueWithLicense is used.
     */
    @TargetApi(21)
    private void enqueueDownload(DownloadOptions sources, int[] indexes, boolean isClear) {
        DownloadSelections selection = new DownloadSelections(sources, indexes);
        DownloadSelection.Builder builder = new DownloadSelection.Builder(selection);

        String subfolder = mediaItem.downloadFolder;
        if (subfolder != null && !subfolder.isEmpty()) {
            builder.setDownloadFolder(mediaItem.downloadFolder);
        }

        DownloadSelection downloadRequest = builder.build();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());

        try {
            if (isClear) {
                manager.enqueueClear(downloadRequest);
            } else {
                manager.enqueueWithLicense(downloadRequest);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            String msg = "enqueue failed: " + ex.getMessage();
            Log.e(tag, msg);
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same instance is attached in onViewCreated and markNotSavedOffline, and removed in
     * markSavedOffline.
     */
    private final View.OnClickListener saveOfflineClickListener = view -> {
        onSaveClick(view);
    };

    private final OptionSelectorDialog.TrackSelectionListener offlineListener = (options, selectedIndices, isClear) -> {
        onOptionsSelected(options, selectedIndices, isClear);
    };

    private void checkDownloadStatus(final PlayRequest source) {
        // The download queries need a context, so a detached fragment skips the check.
        if (getContext() == null) {
            return;
        }
        VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());

        String mediaId = null;
        // The id is decoded from playbackInfo when present, otherwise taken from the request. A
        // decode failure is printed and leaves the id null, which skips both queries.
        try {
            if (playbackInfo != null) {
                mediaId = AppLog.decodeMediaId(playbackInfo);
            } else {
                mediaId = source.mediaId;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mediaId != null) {
            VdoDownloadManager.QueryBuilder builder = new VdoDownloadManager.QueryBuilder();
            builder.withIds(mediaId);
            // Two asynchronous queries are sent. The active-downloads result can set either state,
            // while the all-downloads result can only move the button to saved. Their completion
            // order is not fixed here.
            manager.queryActiveAsync(builder, list -> {
                updateOfflineButton(source, list);
            });
            manager.queryAsync(builder, list -> {
                updateOfflineButtonIfIdle(source, list);
            });
        }
    }

    /**
     * A non-empty result, or a request missing playbackInfo or accessToken, shows the check mark.
     * Otherwise the download arrow is shown.
     */
    private void updateOfflineButton(final PlayRequest source, List list) {
        if (!list.isEmpty() || source.playbackInfo == null || source.accessToken == null) {
            markSavedOffline();
        } else {
            markNotSavedOffline();
        }
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only a gain and a permanent loss change playback. Transient losses fall through
                // the switch with no effect.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (player == null) {
                           return;
                        }
                        //resume playback
                        player.setPlayWhenReady(true);
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        if(player == null) {
                            return;
                        }
                        //Lost focus for an unbounded amount of time: pause playback
                        player.setPlayWhenReady(false);
                        break;
                }
            }
        };

    private final VdoDownloadManager.DownloadListener downloadEventListener =
        new VdoDownloadManager.DownloadListener() {

            // Set only in onQueued. Until a queue event arrives, the other callbacks ignore every
            // event, because this id stays null.
            String mediaId = null;

            @Override
            public void onQueued(String mediaId, ErrorInfo info) {
                try {
                    // The id is recomputed on each queue event, the same way as in
                    // checkDownloadStatus. A null mediaItem raises a NullPointerException, which
                    // is caught and leaves the previous value.
                    if(playbackInfo!= null)
                        this.mediaId = AppLog.decodeMediaId(playbackInfo);
                    else
                        this.mediaId = mediaItem.mediaId;
                } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (this.mediaId != null && this.mediaId.equals(mediaId)) {
                    Toast.makeText(requireContext(), "Saving offline...", Toast.LENGTH_SHORT).show();
                   }
                }

            @Override
            public void onChanged(String mediaId, ErrorInfo info) {
                if (this.mediaId != null && this.mediaId.equals(mediaId)) {
                    // Only a change with state value 5 updates the button here. Other states leave
                    // it unchanged.
                    if (info.state == 5) {
                        markSavedOffline();
                    }

                   }
                }

            @Override
            public void onCompleted(String mediaId, ErrorInfo info) {
                if(this.mediaId != null && this.mediaId.equals(mediaId)) {
                    markSavedOffline();
                }
            }

            @Override
            public void onFailed(String mediaId, ErrorInfo info) {
                if (this.mediaId != null && this.mediaId.equals(mediaId)) {
                    markNotSavedOffline();
                }
            }

            @Override
            public void onDeleted(String mediaId) {
                if (this.mediaId != null && this.mediaId.equals(mediaId)) {
                    markNotSavedOffline();
                }
            }
        };

    /**
     * Registered only when the control view exists at initialization, so the media session, audio
     * focus and offline button updates depend on it.
     */
    private final VdoPlayer.PlaybackEventListener playerEventListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onLoading(PlayRequest source) {
            Log.i(tag, "onLoading");
        }

        @Override
        public void onLoaded(PlayRequest source) {
            // Caches the request and its identifiers for switchPlayer, the dialogs and instance
            // state, then starts the download status queries.
            mediaItem = source;
            otp = source.accessToken;
            playbackInfo = source.playbackInfo;
            customPlayerId = source.playerId;
            checkDownloadStatus(source);

            Log.i(tag, "onLoaded");
            // the local player plays what it loaded (switchPlayer skips it while mediaItem is null)
            currentPlayer = player;
            // If a cast session already exists, the local player is paused and the request is
            // synced to the cast player instead.
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null) {
                player.setPlayWhenReady(false);
                if (castPlayer != null) {
                    castConnectView.updateStatus(true, playbackInfo, castPlayer.getDeviceName());
                    currentPlayer = castPlayer;
                    castPlayer.syncMedia(source);
                }
            }
            if (controlsEnabled) {
                // A media session is built on every load, in place of the previous one. Its
                // callback is bound to the player current at that moment.
                setupMediaSession();
            }
        }

        @Override
        public void onError(PlayRequest source, SpecError info) {
            Log.e(tag, "onError code " + info.errorCode + ": " + info.errorMsg);
        }

        @Override
        public void onPlaybackSpeedChanged(float playbackSpeed) {
            Log.i(tag, "onPlaybackSpeedChanged " + playbackSpeed);
        }

        @Override
        public void onBufferUpdate(long bufferTime) {
        }

        @Override
        public void onPlayerStateChanged(boolean isPlaying, int playbackState)  {
            // player states 1 and 4 are idle and ended
            boolean playing = !(playbackState == Player.STATE_IDLE
                    || playbackState == Player.STATE_ENDED
                    || !isPlaying);
            // For example, a ready state with isPlaying false maps to paused, and only a playing,
            // non-idle, non-ended state maps to playing.
            int status = playing ?
                    PlaybackStateCompat.STATE_PLAYING
                    : PlaybackStateCompat.STATE_PAUSED;

            updatePlaybackState(status, player.getCurrentTime(), player.getPlaybackSpeed());

            // Focus is requested on each transition to playing and abandoned only on ended. A
            // plain pause keeps it.
            if (playing) {
                if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
                    Log.i(tag, "Audio focus not granted");
                }
            } else if (playbackState == Player.STATE_ENDED) {
                if (audioFocusHelper != null) {
                    audioFocusHelper.abandonFocus();
                }
            }
            playWhenReady = isPlaying;
        }

        @Override
        public void onProgress(long progressTime) {
        }

        @Override
        public void onLoadError(PlayRequest source, SpecError info) {
            Log.e(tag, "onLoadError code: " + info.errorCode + ": " + info.errorMsg);
        }

        @Override
        public void onTracksChanged(TrackInfo[] availableTracks, TrackInfo[] selectedTracks) {
            Log.i(tag, "onTracksChanged");
            // Only tracks with type 2 are logged, each bitrate divided by 1000. For example,
            // 2500000 becomes "2500 kbps".
            StringBuilder sb = new StringBuilder("available video bitrates: ");
            for (TrackInfo info: availableTracks) {
                if (info.type == 2) {
                    sb.append(info.bitrate/1000);
                    sb.append(" kbps, ");
                }
            }
            Log.i(tag, sb.toString());

            sb = new StringBuilder("selected video bitrate: ");
            for (TrackInfo info: selectedTracks) {
                if (info.type == 2) {
                    sb.append(info.bitrate / 1000);
                    sb.append(" kbps");
                }
            }
            Log.i(tag, sb.toString());
        }

        @Override
        public void onMediaEnded(PlayRequest source) {
            Log.i(tag, "onMediaEnded");
        }
    };

    PlayerHost.InitializationListener controlsInitListener = new PlayerHost.InitializationListener() {
        @Override
        public void onInitializationSuccess(PlayerHost initializer, VdoPlayer initializedPlayer, boolean wasRestored) {
            Log.i(tag, "onInitializationSuccess");
            // The player is stored first, so switchPlayer and the listeners below can use it.
            player = initializedPlayer;

            if (externalPlayerListener != null) {
                initializedPlayer.addPlaybackEventListener(externalPlayerListener);
            }

            // Controls, the playback listener and gestures are wired only if the control view
            // exists, which means onViewCreated ran with controls enabled.
            if (controlView != null){
                initializedPlayer.addPlaybackEventListener(playerEventListener);
                controlView.setPlayer(initializedPlayer);
                controlView.setPipRequestListener(pipRequestListener);
                controlView.setFullscreenActionListener(fullscreenActionListener);
                controlView.setControllerVisibilityListener(controllerVisibilityListener);
                controlView.setMenuListener(menuListener);
                // Resize requests forward fixed mode values to the child fragment. A seek gesture
                // goes through seekByOffset, and the end of the gesture hides the preview.
                VideoGestureListener videoGestureListener =
                        new VideoGestureListener(requireActivity(), controlView, overlayLayout, statusText, detailText,
                        new VideoGestureListener.GestureCallback() {
                            @Override
                            public void onFitRequested() {
                                playerFragment.setResizeMode(0);
                            }

                            @Override
                            public void onZoomRequested() {
                                if (playerFragment != null) {
                                    playerFragment.setResizeMode(4);
                                }
                            }

                            @Override
                            public void onSeekGestureEnd() {
                                controlView.setSeekPreviewVisible(false);
                            }

                            @Override
                            public void onSeekGesture(int offset) {
                                seekByOffset(offset);
                            }
                        });
                controlView.setOnTouchListener(videoGestureListener);
            }
            playerInitListener.onInitializationSuccess(initializer, initializedPlayer, wasRestored);

            // Routes media to the new local player only if a cast player exists and is not
            // connected. switchPlayer still does nothing before the first load.
            if (castPlayer != null && !castPlayer.isConnected()) {
                switchPlayer(initializedPlayer);
            }
        }

        @Override
        public void onInitializationFailure(PlayerHost initializer, SpecError error) {
            Log.e(tag, "onInitializationFailure: errorCode = " + error.errorCode + ": " + error.errorMsg);
            playerInitListener.onInitializationFailure(initializer, error);
        }
    };

    ActionCallback menuListener = new ActionCallback() {
        @Override
        public void onCancel() {
            // Opens the delete-downloads sheet with the current media id under the key the sheet
            // reads. It requires a player with current media.
            String mediaId = player.getCurrentMedia().mediaId;
            Bundle bundle = new Bundle();
            bundle.putString("current_playing_media_id", mediaId);
            DeleteDownloadsSheet f = new DeleteDownloadsSheet();
            f.setArguments(bundle);
            f.show(getChildFragmentManager(), DeleteDownloadsSheet.class.getName());
        }

        @Override
        public void onResult(int trackType, String title, List<?> tracks) {
            // The track list is copied into a new ArrayList before it is passed to the dialog. The
            // dialog's selections return through menuItemListener.
            TrackSelectionDialog fragment = TrackSelectionDialog.Companion.newInstance(trackType, title,
                    new ArrayList<>(tracks));
            fragment.setActionCallBack(menuItemListener);
            fragment.show(getChildFragmentManager(), TrackSelectionDialog.class.getName());
        }
    };

    ValueCallback menuItemListener = new ValueCallback() {
        @Override
        public void accept(Object item, int position, Integer trackType) {
            // Dispatch on trackType: 1 sets speed from the control view's list, 3 selects one
            // track, 2 seeks to a chapter, and 4 opens a named menu.
            if (player == null) {
                return;
            }
            if (1 == trackType) {
                float speed = controlView.getSpeedAt(position);
                player.setPlaybackSpeed(speed);
            } else if (3 == trackType &&
                item instanceof PlayerTrackControls.TrackHolder) {
                TrackInfo track = ((PlayerTrackControls.TrackHolder) item).getTrack();
                player.setSelectedTracks(new TrackInfo[] { track });
                // Captions are refreshed only when the selected track has type 3.
                if(track != null && track.type == 3) {
                    refreshControls();
                }
            } else if (2 == trackType &&
                    item instanceof Chapter) {
                Chapter chapter = (Chapter) item;
                // The chapter start time is parsed as an integer and scaled by 1000. For example,
                // "90" gives 90000. A non-integer start time throws NumberFormatException.
                player.seekTo(Integer.parseInt(chapter.getStartTime()) * 1000L);
            } else if (4 == trackType && item instanceof String) {
                String itemStr = item.toString();
                // Each test asks whether the literal contains the item, so any substring also
                // matches and the first match wins. For example, "caption" opens the captions
                // menu, while "captionSearch" reaches its own branch.
                if ("captions".contains(itemStr)) {
                    controlView.showCaptionsMenu();
                } else if ("aboutPlayer".contains(itemStr)) {
                    dialog = PlaybackUtils.INSTANCE.createAboutDialog(requireContext());
                } else if ("speed".contains(itemStr)) {
                    controlView.showSpeedMenu();
                } else if ("quality".contains(itemStr)) {
                    controlView.showQualityMenu();
                }
                else if ("chapters".contains(itemStr)) {
                    controlView.showChaptersMenu();
                } else if ("clearOfflineVideos".contains(itemStr)) {
                    controlView.showClearOfflineMenu();
                } else if ("feedback".contains(itemStr)) {
                    dialog = PlaybackUtils.INSTANCE.showReportDialog(requireContext(), otp, playbackInfo);
                } else if ("captionSearch".contains(itemStr)) {
                    controlView.showCaptionSearch();
                } else if ("saveOffline".contains(itemStr)) {
                    showOfflineDialog(otp, playbackInfo, customPlayerId);
                }
            }
        }
    };

    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // If the press was not consumed, the callback disables itself and re-dispatches
            // through the activity, so the next handler receives it. Nothing here re-enables the
            // callback.
            if (isTelevision() && controlView.isControllerShowing()) {
                controlView.hideController();
            } else {
                if (fullscreenEnabled && !isTelevision()) {
                    if (fullscreen &&
                            (fullscreenLayout == null || fullscreenLayout.getVisibility() == View.VISIBLE)) {
                        setFullscreen(false);
                        controlView.setFullscreenState(false);
                        return;
                    }
                }
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Passed unchanged to OptionSelectorDialog together with the offline listener.
     */
    public interface StringResolver {
        public String resolve(String originalString);
    }

    /**
     * Kept in a field so that onStop removes the same instance that onStart added.
     */
    Consumer<PictureInPictureModeChangedInfo> pipInfoConsumer = info -> {
        onPictureInPictureChanged(info);
    };

    private final PlayerTrackControls.PipRequestListener pipRequestListener = new PipRequestHandler(this);

    /**
     * Fullscreen button presses from the controls go through requestFullscreen and are reported as
     * handled.
     */
    private final FullscreenActionListener fullscreenActionListener = fullscreen -> {
        requestFullscreen(fullscreen);
        return true;
    };

    private final PlayerTrackControls.ControllerVisibilityListener controllerVisibilityListener =
            visibility -> {
            Log.i(tag, "controller visibility " + visibility);
            // Any hide (any value other than VISIBLE) reapplies the window flags for the current
            // fullscreen state.
            if (visibility != View.VISIBLE) {
                applySystemUiFlags();
            }
        };

    /**
     * Registered on the decor view in onViewCreated, and delegates to onSystemUiVisibilityChange.
     */
    private final View.OnSystemUiVisibilityChangeListener systemUiListener =
        new View.OnSystemUiVisibilityChangeListener() {
            @Override public void onSystemUiVisibilityChange(int flags) {
                VdoPlayerUIFragment.this.onSystemUiVisibilityChange(flags);
            }
        };


    CastConnectView.CastVideoPlayerListener castVideoPlayerListener =
        new CastConnectView.CastVideoPlayerListener() {
            @Override
            public void onCastRequested() {
                // Loads on the cast player only when it is connected and a request is known.
                // castPlayer must be non-null when the cast panel fires this.
                if (castPlayer.isConnected() && mediaItem != null) {
                    castPlayer.load(mediaItem);
                    castConnectView.updateStatus(true, mediaItem.playbackInfo, castPlayer.getDeviceName());
                }
            }
        };

}
