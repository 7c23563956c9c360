/*
 * Runs the expanded cast controller. onCreate reads the 'meta' string from the remote media's
 * custom data into license metadata and takes queue data (chapters, player config) and subtitle
 * tracks from it. It then hides each control whose config flag is false, or binds it to the Cast
 * UI media controller or a click handler. Chapter and speed picks return through one shared
 * callback that seeks or sets the remote playback rate. Each onResume fetches the shared cast
 * context to store the session manager, which the volume dialog needs, and to refresh the device
 * label.
 */
package com.ralronia.aegis.cast.internal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import app.hls.LicenseMetadata;
import metadata.MetadataConfig;
import metadata.SpecTrack;

import com.google.android.gms.cast.MediaSeekOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import com.ralronia.aegis.databinding.CastControlsBinding;

import app.offline.ui.TrackSelectionDialog;
import app.offline.ui.ValueCallback;
import app.offline.ui.CaptionAdapter;

import app.media.Chapter;
import app.model.SubtitleTrack;
import model.MediaQueueData;

import search.CaptionSearcher;

import kotlin.jvm.internal.Intrinsics;

import app.captions.Caption;

import com.ralronia.aegis.R;

public final class CustomExpandedControlsActivity extends ExpandedControllerActivity {
    /**
     * Index of the current speed in speedValues and speedLabels. It starts at 1, and onCreate
     * replaces it with the position of 1.0: -1 when 1.0 is not listed, null when there are no
     * options. Each speed pick updates it, and the speed dialog receives it as a string.
     */
    private Integer selectedSpeedIndex = 1;

    /**
     * Set in onCreate before any control is touched; getBinding throws if it is read before then.
     */
    public CastControlsBinding binding;

    /**
     * A new list is filled by the license metadata in onCreate, so it is non-null afterwards. The
     * caption search only reads its first track.
     */
    private ArrayList<SubtitleTrack> captionItems;

    /**
     * Null until the cast context lookup started in onResume succeeds; showVolumeDialog throws
     * while it is still unset.
     */
    private SessionManager castSessionManager;

    /**
     * Stays null when the 'meta' string cannot be parsed, and every value derived from it then
     * falls back to null.
     */
    private LicenseMetadata customMetadata;

    /**
     * Supplies the chapters and the player config that decide which controls appear; it is null
     * whenever customMetadata is null.
     */
    private MediaQueueData mediaQueueData;

    /**
     * Parallel to speedLabels: the same index gives a rate and its label. Both stay null when the
     * config lists no speeds.
     */
    private List<Float> speedValues;

    /**
     * Display texts such as '1.5x' or '2x', built in the same order as speedValues.
     */
    private List<String> speedLabels;

    /**
     * Returns the window size in pixels, which onCreate passes as the requested size of the
     * background image. On API 30 and above the size comes from the bounds of the current window
     * metrics. Below that it comes from the default display's metrics.
     */
    private Point getScreenSize(WindowManager windowManager) {
        final Point size;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets windowInsets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            Intrinsics.checkNotNullExpressionValue(windowInsets, "currentWindowMetrics.windowInsets");
            WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, this.getWindow().getDecorView().getRootView());
            Intrinsics.checkNotNullExpressionValue(windowInsetsCompat, "toWindowInsetsCompat(win\u2026indow.decorView.rootView)");
            Insets navigationBarInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
            Intrinsics.checkNotNullExpressionValue(navigationBarInsets, "windowInsets.getInsets(W\u2026ts.Type.navigationBars())");
            DisplayCutoutCompat displayCutoutCompat = windowInsetsCompat.getDisplayCutout();
            if (displayCutoutCompat != null) {
                Intrinsics.checkNotNullExpressionValue(Insets.max(navigationBarInsets, Insets.of(displayCutoutCompat.getSafeInsetLeft(), displayCutoutCompat.getSafeInsetTop(), displayCutoutCompat.getSafeInsetRight(), displayCutoutCompat.getSafeInsetBottom())), "max(\n                   \u2026Bottom)\n                )");
            }
            size = new Point(windowManager.getCurrentWindowMetrics().getBounds().width(), windowManager.getCurrentWindowMetrics().getBounds().height());
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            size = new Point();
            size.x = displayMetrics.widthPixels;
            size.y = displayMetrics.heightPixels;
        }
        return size;
    }

    /**
     * Converts the configured speeds into float rates and text labels, stores both in the fields
     * and returns the rate list. With a null or empty input nothing is rebuilt and the current
     * speedValues is returned; at its only call, from onCreate, that value is null.
     */
    private final List<Float> buildSpeedOptions(ArrayList<Double> speedList) {
        if (speedList != null && !speedList.isEmpty()) {
            speedValues = new ArrayList<>();
            speedLabels = new ArrayList<>();
            for (Double d : speedList) {
                double doubleValue = d.doubleValue();
                if (speedValues != null) {
                    speedValues.add(Float.valueOf((float) doubleValue));
                }
                // The label depends on the first decimal digit. 1.5 gives (int) 15 % 10 = 5, so
                // the float is shown as '1.5x'; 0.75 gives 7, shown as '0.75x'. 2.0 gives 20 % 10
                // = 0, so the int is shown as '2x'. The rate itself is added unrounded in every
                // case.
                if ((((int) (doubleValue * 10)) % 10) != 0) {
                    if (speedLabels == null) {
                        continue;
                    } else {
                        String format = String.format("%sx", Arrays.copyOf(new Object[]{Float.valueOf((float) doubleValue)}, 1));
                        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                        speedLabels.add(format);
                    }
                } else {
                    if (speedLabels == null) {
                        continue;
                    } else {
                        String format = String.format("%sx", Arrays.copyOf(new Object[]{Integer.valueOf((int) doubleValue)}, 1));
                        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                        speedLabels.add(format);
                    }
                }
            }
        }
        return speedValues;
    }

    /**
     * Called from the dialog's show listener, once the dialog window exists. It passes
     * android.R.attr.layoutDirection as the layout direction of both the dialog's decor view and
     * the search field.
     */
    private static final void applyDialogLayoutDirection(AlertDialog alertDialog, SearchView searchView, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(searchView, "$searchView");
        Window window = alertDialog.getWindow();
        Intrinsics.checkNotNull(window);
        window.getDecorView().setLayoutDirection(android.R.attr.layoutDirection);
        searchView.setLayoutDirection(android.R.attr.layoutDirection);
    }

    /**
     * Tapping a result seeks the remote player to the caption's start time, which setPosition
     * takes as milliseconds, and then closes the dialog. A null caption does nothing. If no remote
     * media client exists at that moment, the not-null check throws.
     */
    private static final void seekToSearchResult(CustomExpandedControlsActivity customExpandedControlsActivity, AlertDialog alertDialog, Caption caption) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        if (caption != null) {
            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(caption.getStartTime()).build();
            Intrinsics.checkNotNullExpressionValue(seekOptions, "Builder().setPosition(\n \u2026                ).build()");
            RemoteMediaClient remoteMediaClient = customExpandedControlsActivity.getUIMediaController().getRemoteMediaClient();
            Intrinsics.checkNotNull(remoteMediaClient);
            remoteMediaClient.seek(seekOptions);
            alertDialog.dismiss();
        }
    }

    private static final void onVolumeButtonClick(CustomExpandedControlsActivity customExpandedControlsActivity, View view) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        customExpandedControlsActivity.showVolumeDialog();
    }

    /**
     * Success path of the cast context lookup. It stores the session manager for the volume
     * dialog, then updates the device label from the current session, which may be null.
     */
    private static final void onSessionAvailable(CustomExpandedControlsActivity customExpandedControlsActivity, CastContext castContext) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        customExpandedControlsActivity.castSessionManager = castContext.getSessionManager();
        customExpandedControlsActivity.updateCastDeviceLabel(castContext.getSessionManager() == null ? null : castContext.getSessionManager().getCurrentCastSession());
    }

    // Executor body for the cast context lookup; submitted work is not run.
    private static final void ignoreRunnable(Runnable runnable) {
    }

    /**
     * Writes the 'casting to' resource text followed by the device's friendly name. The label is
     * cleared when there is no session, no device, or an empty name.
     */
    private final void updateCastDeviceLabel(CastSession castSession) {
        if (castSession == null || castSession.getCastDevice() == null || TextUtils.isEmpty(castSession.getCastDevice() == null ? null : castSession.getCastDevice().getFriendlyName())) {
            this.getBinding().castDeviceText.setText("");
        } else {
            TextView textView = this.getBinding().castDeviceText;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.casting_to));
            sb.append(castSession.getCastDevice() == null ? null : castSession.getCastDevice().getFriendlyName());
            textView.setText(sb.toString());
            // Only a session with a named device triggers a status refresh of the controls bound
            // to the media controller.
            getUIMediaController().onStatusUpdated();
        }
    }

    /**
     * Opens the selection dialog listing the chapters, with an empty selection string. A pick
     * returns through mediaSelectionListener. Nothing opens when there is no queue data or no
     * chapter list.
     */
    private static final void showMediaTracksDialog(CustomExpandedControlsActivity customExpandedControlsActivity, View view) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        MediaQueueData mediaQueueData = customExpandedControlsActivity.mediaQueueData;
        TrackSelectionDialog m = null;
        if (mediaQueueData != null) {
            List<Chapter> list = mediaQueueData.getChapters();
            if (list != null) {
                // Mode 2 is the same number mediaSelectionListener checks to take its chapter seek
                // branch; the dialog gets its own copy of the list.
                m = TrackSelectionDialog.Companion.newInstance(2, "", new ArrayList(list));
            }
        }
        if (m != null) {
            m.setActionCallBack(customExpandedControlsActivity.mediaSelectionListener);
        }
        if (m == null) {
            return;
        }
        m.show(customExpandedControlsActivity.getSupportFragmentManager(), VdoPlayerUIFragment.class.getName());
    }

    /**
     * Shows a dialog whose seek bar drives the cast volume through a SeekBarCastAwareVolumizer
     * that observes the activity lifecycle. It relies on castSessionManager being set by an
     * earlier successful onResume lookup.
     */
    private final void showVolumeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = getLayoutInflater().inflate(R.layout.vdo_cast_volume, null);
        Intrinsics.checkNotNullExpressionValue(inflate, "layoutInflater.inflate(R\u2026ut.vdo_cast_volume, null)");
        SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seek_volume);
        builder.setView(inflate);
        SessionManager sessionManager = this.castSessionManager;
        if (sessionManager == null) {
            // This call always throws, so a missing session manager stops the method before any
            // volumizer is built.
            Intrinsics.throwUninitializedPropertyAccessException("castSessionManager");
        }
        Intrinsics.checkNotNullExpressionValue(seekBar, "seek");
        SeekBarCastAwareVolumizer seekBarCastAwareVolumizer = new SeekBarCastAwareVolumizer(this, sessionManager, seekBar);
        // The volumizer receives lifecycle events only while the dialog is open; the dismiss
        // listener below removes it.
        getLifecycle().addObserver(seekBarCastAwareVolumizer);
        // Dismissing the dialog ends its volumizer, so taps do not pile up observers and listeners.
        builder.setOnDismissListener(dialog -> {
            getLifecycle().removeObserver(seekBarCastAwareVolumizer);
            // When the activity is below STARTED, the lifecycle has already delivered stop to this
            // observer, so stop is called manually only while the activity is still started.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                seekBarCastAwareVolumizer.onStop(this);
            }
        });
        builder.create();
        builder.setCancelable(true);
        builder.show();
    }

    private static final void onSearchButtonClick(CustomExpandedControlsActivity customExpandedControlsActivity, View view) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        customExpandedControlsActivity.showCaptionSearchDialog();
    }

    /**
     * Builds the caption search dialog from a search field, a result list and an error text. Every
     * text change starts a new search over the first caption track. Results and errors arrive
     * through a new CaptionSearchCallback tied to this dialog's adapter and error view.
     */
    private final void showCaptionSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = getLayoutInflater().inflate(R.layout.vdo_caption_search_dialog_view, null, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "layoutInflater.inflate(R\u2026dialog_view, null, false)");
        View findViewById = inflate.findViewById(R.id.et_search);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.et_search)");
        SearchView searchView = (SearchView) findViewById;
        View findViewById2 = inflate.findViewById(R.id.rv_search_result);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.rv_search_result)");
        RecyclerView recyclerView = (RecyclerView) findViewById2;
        View findViewById3 = inflate.findViewById(R.id.tv_error_msg);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.tv_error_msg)");
        AppCompatTextView appCompatTextView = (AppCompatTextView) findViewById3;
        builder.setView(inflate);
        // The dialog is created before the adapter so that the result click handler can capture it
        // and dismiss it after seeking.
        final AlertDialog alertDialog = builder.create();
        Window windowOfAlertDialog = alertDialog.getWindow();
        if (windowOfAlertDialog != null) {
            // Keeps the soft keyboard visible while the dialog is up, so the user can start typing
            // at once.
            windowOfAlertDialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        final CaptionAdapter searchResultsAdapter = new CaptionAdapter(this, caption -> seekToSearchResult(CustomExpandedControlsActivity.this, alertDialog, caption));
        recyclerView.setAdapter(searchResultsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Intrinsics.checkNotNullParameter(newText, "newText");
                // The double negation reduces to "newText is not empty": a non-empty query runs a
                // search, and an empty one clears the results and hides the error text.
                if (!(!(newText.length() > 0))) {
                    CaptionSearcher captionSearcher = new CaptionSearcher();
                    ArrayList<SubtitleTrack> list = CustomExpandedControlsActivity.this.getCaptionItems();
                    // get(0) needs at least one track. onCreate wires the search button only when
                    // captionItems is non-empty, and captionItems is never null after onCreate.
                    captionSearcher.search(list != null ? list.get(0) : null, newText, new CaptionSearchCallback(appCompatTextView, searchResultsAdapter, CustomExpandedControlsActivity.this));
                } else {
                    searchResultsAdapter.clearResults();
                    appCompatTextView.setVisibility(View.GONE);
                }
                // Returning true marks each change as handled.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Intrinsics.checkNotNullParameter(query, "query");
                // Returning false leaves submit to the search view's default handling, since
                // searching already runs on every change.
                return false;
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                applyDialogLayoutDirection(alertDialog, searchView, dialogInterface);
            }
        });
        alertDialog.show();
    }

    /**
     * Opens the selection dialog listing a copy of the speed rates, with the current index as its
     * selection string; for example '1' when 1.0 is the second option. Nothing opens until
     * onCreate has built speedValues.
     */
    private static final void showSpeedDialog(CustomExpandedControlsActivity customExpandedControlsActivity, View view) {
        Intrinsics.checkNotNullParameter(customExpandedControlsActivity, "this$0");
        List<Float> list = customExpandedControlsActivity.speedValues;
        TrackSelectionDialog m = null;
        if (list != null) {
            List speedList = CollectionsKt.toList(list);
            if (speedList != null) {
                // Mode 1 matches the speed branch of mediaSelectionListener.
                m = TrackSelectionDialog.Companion.newInstance(1, String.valueOf(customExpandedControlsActivity.selectedSpeedIndex), new ArrayList(speedList));
            }
        }
        if (m != null) {
            m.setActionCallBack(customExpandedControlsActivity.mediaSelectionListener);
        }
        if (m == null) {
            return;
        }
        m.show(customExpandedControlsActivity.getSupportFragmentManager(), VdoPlayerUIFragment.class.getName());
    }

    /**
     * One callback serves both selection dialogs. Type 2 with a Chapter seeks to its start, and
     * type 1 with a Float changes the playback rate. Nothing happens without a remote media
     * client. Any exception in either branch is swallowed, so a bad value leaves playback
     * unchanged.
     */
    private ValueCallback mediaSelectionListener = new ValueCallback() {
        @Override
        public void accept(Object value, int position, Integer trackType) {
            if (CustomExpandedControlsActivity.this.getUIMediaController().getRemoteMediaClient() != null) {
                if (trackType != null && 2 == trackType.intValue() && value instanceof Chapter) {
                    try {
                        MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
                                .setPosition(Integer.parseInt(((Chapter) value).getStartTime()) * 1000L)
                                .build();
                        Intrinsics.checkNotNullExpressionValue(seekOptions, "Builder().setPosition(\n \u2026                ).build()");
                        RemoteMediaClient remoteMediaClient = CustomExpandedControlsActivity.this.getUIMediaController().getRemoteMediaClient();
                        Intrinsics.checkNotNull(remoteMediaClient);
                        remoteMediaClient.seek(seekOptions);
                    } catch (Exception unused) {
                    }
                }
                if (trackType != null && 1 == trackType.intValue() && (value instanceof Float)) {
                    try {
                        CustomExpandedControlsActivity customExpandedControlsActivity = CustomExpandedControlsActivity.this;
                        List<Float> speeds = customExpandedControlsActivity.speedValues;
                        // The index comes from looking up the picked value, not from position; for
                        // example, picking 1.5 from [0.5, 1.0, 1.5] gives index 2 and the label
                        // '1.5x'. A value missing from the list gives -1, the label lookup throws,
                        // and the rate is not set.
                        customExpandedControlsActivity.selectedSpeedIndex = speeds == null ? null : Integer.valueOf(speeds.indexOf(((Number) value).floatValue()));
                        TextView textView = CustomExpandedControlsActivity.this.getBinding().speedText;
                        StringBuilder sb = new StringBuilder();
                        List<String> list = CustomExpandedControlsActivity.this.speedLabels;
                        sb.append(list == null ? null : list.get(CustomExpandedControlsActivity.this.selectedSpeedIndex));
                        sb.append("");
                        textView.setText(sb.toString());
                        List<Float> currentSpeeds = CustomExpandedControlsActivity.this.speedValues;
                        if (currentSpeeds != null) {
                            // The rate sent to the receiver is read by the dialog's position,
                            // while the label above was chosen by the value's index.
                            float floatValue = currentSpeeds.get(position).floatValue();
                            RemoteMediaClient remoteMediaClient = CustomExpandedControlsActivity.this.getUIMediaController().getRemoteMediaClient();
                            Intrinsics.checkNotNull(remoteMediaClient);
                            remoteMediaClient.setPlaybackRate(floatValue);
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
        }
    };

    /**
     * Throws an uninitialized property exception if called before onCreate sets the binding; that
     * call always throws, so the null return is never reached.
     */
    public final CastControlsBinding getBinding() {
        CastControlsBinding castControlsBinding = this.binding;
        if (castControlsBinding != null) {
            return castControlsBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(CastControlsBinding castControlsBinding) {
        Intrinsics.checkNotNullParameter(castControlsBinding, "<set-?>");
        this.binding = castControlsBinding;
    }

    public final ArrayList<SubtitleTrack> getCaptionItems() {
        return this.captionItems;
    }

    /**
     * The order matters. The binding must be set before any view is touched, and customMetadata,
     * mediaQueueData and captionItems must be filled before the config checks that read them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CastControlsBinding castControlsBinding = CastControlsBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(castControlsBinding, "inflate(layoutInflater)");
        setBinding(castControlsBinding);
        ConstraintLayout root = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        setContentView(root);
        // The remote client or its media info may be absent; each step falls back to null instead
        // of failing.
        RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
        MediaInfo mediaInfo = remoteMediaClient == null ? null : remoteMediaClient.getMediaInfo();
        JSONObject customData = mediaInfo == null ? null : mediaInfo.getCustomData();
        try {
            // The parsed 'meta' string supplies every later setting. On failure the activity is
            // asked to finish, but the rest of onCreate still runs with null metadata, so each
            // control below stays shown.
            customMetadata = new LicenseMetadata(customData == null ? null : customData.getString("meta"));
        } catch (Exception unused) {
            finish();
        }
        LicenseMetadata licenseMetaData = this.customMetadata;
        this.mediaQueueData = licenseMetaData == null ? null : licenseMetaData.getMediaQueueData((String) null);
        // The list exists even without metadata, so the later emptiness checks never see null.
        ArrayList<SubtitleTrack> arrayList = new ArrayList<>();
        this.captionItems = arrayList;
        LicenseMetadata licenseMetadata = this.customMetadata;
        if (licenseMetadata != null) {
            licenseMetadata.collectCaptions(arrayList);
        }
        // Title and subtitle follow the current item's standard Cast metadata keys.
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(getBinding().titleText, "com.google.android.gms.cast.metadata.TITLE");
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(getBinding().subtitleText, "com.google.android.gms.cast.metadata.SUBTITLE");
        WindowManager windowManager = getSystemService(WindowManager.class);
        Intrinsics.checkNotNullExpressionValue(windowManager, "getSystemService(WindowManager::class.java)");
        // The window size becomes the requested size of the expanded-controller background image,
        // with a placeholder shown until it loads.
        Point screenSize = getScreenSize(windowManager);
        getUIMediaController().bindImageViewToImageOfCurrentItem(getBinding().backgroundImage, new ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, screenSize.x, screenSize.y), R.drawable.cast_image_placeholder);
        getBinding().volumeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onVolumeButtonClick(CustomExpandedControlsActivity.this, view);
            }
        });
        SpecTrack spec;
        MetadataConfig config;
        Number seekInterval;
        MediaQueueData mediaQueueData2 = this.mediaQueueData;
        boolean hideSeekBar = false;
        // Each control below follows the same rule: it is hidden only when its flag is exactly
        // Boolean.FALSE. A null flag, config, spec track or queue data leaves it shown and bound.
        if (mediaQueueData2 != null && (spec = mediaQueueData2.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideSeekBar = Intrinsics.areEqual(config.getShowSeekBar(), Boolean.FALSE);
        }
        if (hideSeekBar) {
            getBinding().seekBar.setVisibility(View.INVISIBLE);
        } else {
            // The seek bar's progress refreshes every 1000 ms.
            getUIMediaController().bindSeekBar(getBinding().seekBar, 1000L);
        }
        MediaQueueData mediaQueueData3 = this.mediaQueueData;
        boolean hideTime = false;
        if (mediaQueueData3 != null && (spec = mediaQueueData3.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideTime = Intrinsics.areEqual(config.getShowTime(), Boolean.FALSE);
        }
        if (hideTime) {
            getBinding().durationText.setVisibility(View.INVISIBLE);
            getBinding().positionText.setVisibility(View.INVISIBLE);
        } else {
            getUIMediaController().bindTextViewToStreamPosition(getBinding().positionText, true);
            getUIMediaController().bindTextViewToStreamDuration(getBinding().durationText);
        }
        MediaQueueData mediaQueueData4 = this.mediaQueueData;
        boolean hideForward = false;
        if (mediaQueueData4 != null && (spec = mediaQueueData4.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideForward = Intrinsics.areEqual(config.getShowForward(), Boolean.FALSE);
        }
        if (hideForward) {
            getBinding().forwardButton.setVisibility(View.INVISIBLE);
        } else {
            MediaQueueData mediaQueueData5 = this.mediaQueueData;
            // Forward is bound only when a seek interval is configured, and the interval is passed
            // as milliseconds. Without one the button stays visible but unbound.
            if (mediaQueueData5 != null && (spec = mediaQueueData5.getSpecTrack()) != null && (config = spec.getConfig()) != null && (seekInterval = config.getSeekInterval()) != null) {
                getUIMediaController().bindViewToForward(getBinding().forwardButton, seekInterval.intValue());
            }
        }
        MediaQueueData mediaQueueData6 = this.mediaQueueData;
        boolean hideRewind = false;
        if (mediaQueueData6 != null && (spec = mediaQueueData6.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideRewind = Intrinsics.areEqual(config.getShowRewind(), Boolean.FALSE);
        }
        if (hideRewind) {
            getBinding().rewindButton.setVisibility(View.INVISIBLE);
        } else {
            MediaQueueData mediaQueueData7 = this.mediaQueueData;
            // Rewind uses the same interval and the same rule: visible but unbound when no
            // interval is set.
            if (mediaQueueData7 != null && (spec = mediaQueueData7.getSpecTrack()) != null && (config = spec.getConfig()) != null && (seekInterval = config.getSeekInterval()) != null) {
                getUIMediaController().bindViewToRewind(getBinding().rewindButton, seekInterval.intValue());
            }
        }
        MediaQueueData mediaQueueData8 = this.mediaQueueData;
        boolean hidePlayPause = false;
        if (mediaQueueData8 != null && (spec = mediaQueueData8.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hidePlayPause = Intrinsics.areEqual(config.getShowPlayPause(), Boolean.FALSE);
        }
        if (hidePlayPause) {
            getBinding().playPauseButton.setVisibility(View.INVISIBLE);
        } else {
            // The pause drawable also serves as the stop drawable; no loading view is given, and
            // the button is not hidden while loading.
            Drawable playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_play);
            int pauseRes = R.drawable.ic_pause;
            getUIMediaController().bindImageViewToPlayPauseToggle(getBinding().playPauseButton, playDrawable, ContextCompat.getDrawable(this, pauseRes), ContextCompat.getDrawable(this, pauseRes), null, false);
        }
        MediaQueueData mediaQueueData9 = this.mediaQueueData;
        boolean hideChapters = false;
        if (mediaQueueData9 != null && (spec = mediaQueueData9.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideChapters = Intrinsics.areEqual(config.getShowChapters(), Boolean.FALSE);
        }
        if (hideChapters) {
            getBinding().chaptersButton.setVisibility(View.GONE);
        } else {
            MediaQueueData mediaQueueData10 = this.mediaQueueData;
            List<Chapter> list = mediaQueueData10 == null ? null : mediaQueueData10.getChapters();
            // A null chapter list counts as non-empty, so the button is wired and the
            // dialog call then does nothing.
            boolean noChapters = list != null ? list.size() == 0 : false;
            if (!noChapters) {
                getBinding().chaptersButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        showMediaTracksDialog(CustomExpandedControlsActivity.this, view);
                    }
                });
            } else {
                getBinding().chaptersButton.setVisibility(View.GONE);
            }
        }
        MediaQueueData mediaQueueData11 = this.mediaQueueData;
        boolean hideCaptionSearch = false;
        // Caption search shares the captions flag with the captions button below. It is also
        // hidden when no caption tracks were collected.
        if (mediaQueueData11 != null && (spec = mediaQueueData11.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideCaptionSearch = Intrinsics.areEqual(config.getShowCaptions(), Boolean.FALSE);
        }
        if (hideCaptionSearch) {
            getBinding().searchButton.setVisibility(View.GONE);
        } else {
            // captionItems is non-null here, so the test reduces to whether any track was
            // collected.
            boolean noCaptions = this.captionItems == null ? false : this.captionItems.size() == 0;
            if (!noCaptions) {
                getBinding().searchButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        onSearchButtonClick(CustomExpandedControlsActivity.this, view);
                    }
                });
            } else {
                getBinding().searchButton.setVisibility(View.GONE);
            }
        }
        MediaQueueData mediaQueueData12 = this.mediaQueueData;
        boolean hideCaptions = false;
        if (mediaQueueData12 != null && (spec = mediaQueueData12.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideCaptions = Intrinsics.areEqual(config.getShowCaptions(), Boolean.FALSE);
        }
        if (hideCaptions) {
            getBinding().captionsButton.setVisibility(View.GONE);
        } else {
            boolean noCaptions = this.captionItems == null ? false : this.captionItems.size() == 0;
            if (!noCaptions) {
                // The Cast controller runs this button's track choice; captionItems only decides
                // whether the button appears.
                getUIMediaController().bindViewToClosedCaption(getBinding().captionsButton);
            } else {
                getBinding().captionsButton.setVisibility(View.GONE);
            }
        }
        MediaQueueData mediaQueueData13 = this.mediaQueueData;
        boolean hideSpeed = false;
        if (mediaQueueData13 != null && (spec = mediaQueueData13.getSpecTrack()) != null && (config = spec.getConfig()) != null) {
            hideSpeed = Intrinsics.areEqual(config.getShowSpeed(), Boolean.FALSE);
        }
        // The click handler reads speedValues at click time, so the options built below still
        // reach the dialog.
        TextView textView = getBinding().speedText;
        if (hideSpeed) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    showSpeedDialog(CustomExpandedControlsActivity.this, view);
                }
            });
        }
        MediaQueueData mediaQueueData14 = this.mediaQueueData;
        // Speed options come from the config's speed list; without queue data, spec track or
        // config the input is null and speedValues stays null.
        this.speedValues = buildSpeedOptions((mediaQueueData14 == null || (spec = mediaQueueData14.getSpecTrack()) == null || (config = spec.getConfig()) == null) ? null : config.getSpeedOptions());
        // For example, [0.5, 1.0, 1.5] gives 1. The index is -1 when 1.0 is not listed and null
        // when there are no options.
        this.selectedSpeedIndex = this.speedValues != null ? Integer.valueOf(this.speedValues.indexOf(1.0f)) : null;
        RemoteMediaClient remoteMediaClient2 = getUIMediaController().getRemoteMediaClient();
        if (remoteMediaClient2 != null) {
            // Each creation of this screen resets the receiver to normal speed.
            remoteMediaClient2.setPlaybackRate(1.0d);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.vdo_cast_expanded_controller, menu);
        // Turns the menu item into the cast route button used to pick or leave a device.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ignoreRunnable serves as the executor; on success, onSessionAvailable stores
        // castSessionManager, which the volume dialog needs.
        CastContext.getSharedInstance(this, runnable -> ignoreRunnable(runnable))
                .addOnSuccessListener(castContext -> onSessionAvailable(CustomExpandedControlsActivity.this, castContext));
    }

}
