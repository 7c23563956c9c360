/*
 * Bottom sheet that fetches download options for a media item and lets the user choose which
 * tracks to download. Once the view exists, it shows a loading state and starts the fetch on a new
 * background thread. The fetch uses a token from the resolver when one can be derived from
 * playbackInfo, and otherwise the otp. On success, the first audio track is preselected and each
 * video track becomes a radio button labelled with its combined bitrate and estimated size. Submit
 * passes the sorted selected indexes, the options and whether a token was used to the listener;
 * clear empties the selection and dismisses.
 */
package app.offline.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.media3.common.C;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import app.download2.DownloadOptions;
import app.download2.OptionsFetcher;
import app.playback.util.PlaybackUtils;

import com.ralronia.aegis.databinding.OptionSelectorDialogBinding;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.SpecError;
import app.media.TrackInfo;

import org.json.JSONException;

import com.ralronia.aegis.R;

import app.util.AppLog;

public class OptionSelectorDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    private final VdoPlayerUIFragment.StringResolver tokenProvider;
    /**
     * Indexes into options.tracks: the preselected audio index plus every checked video button's
     * index, each held once.
     */
    private final List<Integer> selectedIndexes = new ArrayList<>();

    /**
     * Set by fetchOptions and reported to the listener on submit.
     */
    private Boolean hasToken = false;
    private TrackSelectionListener listener;
    private String otp;
    private String playbackInfo;
    private String extraParam;
    private OptionSelectorDialogBinding binding;
    private DownloadOptions options;
    /**
     * Media duration used for the size estimate in each label; it is set before any button is
     * built.
     */
    private long durationMs;

    /**
     * All inputs are kept in fields only; none are stored in the fragment arguments.
     */
    public OptionSelectorDialog(String otp, String playbackInfo, String extraParam, TrackSelectionListener listener, VdoPlayerUIFragment.StringResolver tokenProvider) {
        super();

        this.listener = listener;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.extraParam = extraParam;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Each button is tagged with its index into trackInfoArray, which lets onCheckedChanged map a
     * checked button back to its track.
     */
    private void addTrackButtons(ViewGroup layout, int bgResId, TrackInfo[] trackInfoArray, int[] trackIndexArray, TrackInfo audioOnlyTrack) {
        for (int trackIndex : trackIndexArray) {
            TrackInfo trackInfo = trackInfoArray[trackIndex];
            RadioButton button = new RadioButton(requireContext());
            button.setText(formatTrackLabel(requireContext(), trackInfo, audioOnlyTrack, durationMs));
            button.setBackgroundResource(bgResId);
            button.setTag(trackIndex);
            button.setPadding(10, 10, 10, 10);
            button.setOnCheckedChangeListener(this);

            layout.addView(button);
        }
    }

    private void addTrackOptions(ViewGroup layout, Context context, TrackInfo[] trackInfoArray) {
        // get selectableItemBackground attribute
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        // Falls back to 0, meaning no background, when the theme lacks the attribute; the
        // TypedArray must be recycled once it has been read.
        int bgResId = ta.getResourceId(0, 0);
        ta.recycle();
        // audio tracks (type 1): the first one is always selected
        int[] trackIndexArray = findTrackIndexes(trackInfoArray, C.TRACK_TYPE_AUDIO);
        Log.i("OptionSelectorDialog", trackIndexArray.length + " audio tracks at " + Arrays.toString(trackIndexArray));
        // With no audio tracks nothing is preselected, and the labels below add an audio bitrate
        // of 0.
        if (0 != trackIndexArray.length)
            selectedIndexes.add(trackIndexArray[0]);
        // The bitrate of this first audio track is added into every video label.
        TrackInfo audioOnlyTrack = (0 != trackIndexArray.length) ? trackInfoArray[trackIndexArray[0]] : null;
        // add video tracks (type 2) and select them when button is pressed
        int[] videoTrackIndexArray = findTrackIndexes(trackInfoArray, C.TRACK_TYPE_VIDEO);
        Log.i("OptionSelectorDialog", videoTrackIndexArray.length + " video tracks at " + Arrays.toString(videoTrackIndexArray));
        addTrackButtons(binding.trackGroup, bgResId, trackInfoArray, videoTrackIndexArray, audioOnlyTrack);
    }

    /**
     * Returns matching positions in array order. For example, the types [audio, video, video] give
     * [1, 2] for video.
     */
    private static int[] findTrackIndexes(TrackInfo[] trackInfoArray, int trackType) {
        List<Integer> trackIndexList = new ArrayList<>();
        for (int i = 0; i < trackInfoArray.length; i++) {
            if (trackType == trackInfoArray[i].type)
                trackIndexList.add(i);
        }

        int[] trackIndexes = new int[trackIndexList.size()];
        for (int i = 0; i < trackIndexList.size(); i++)
            trackIndexes[i] = trackIndexList.get(i);
        return trackIndexes;
    }

    private void clearSelection() {
        selectedIndexes.clear();
        dismiss();
    }

    private void onSubmitClicked(View view) {
        submitSelection();
    }

    private void onClearClicked(View view) {
        clearSelection();
    }

    private void submitSelection() {
        // With an empty selection, such as no audio track and no checked video, shows a toast and
        // keeps the dialog open.
        if (selectedIndexes.size() < 1) {
            Toast.makeText(requireContext(), getResources().getString(R.string.selectTrackMessage), Toast.LENGTH_LONG).show();
            return;
        }

        int[] selectedIndexArray = new int[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++)
            selectedIndexArray[i] = selectedIndexes.get(i);
        // Indexes are sorted ascending, so a selection gathered as [3, 0] is sent as [0, 3].
        Arrays.sort(selectedIndexArray);
        listener.onSelected(options, selectedIndexArray, hasToken);
        dismiss();
    }

    /**
     * Adds the audio bitrate to the video bitrate and divides by 1024 with integer division. For
     * example, 1,000,000 plus 128,000 gives 1101 kbps. The size estimate receives the same sum and
     * the duration.
     */
    private static String formatTrackLabel(Context context, TrackInfo trackInfo, TrackInfo audioOnlyTrack, long durationMs) {
        int audioBps = (null != audioOnlyTrack) ? audioOnlyTrack.bitrate : 0;
        int totalKbps = (trackInfo.bitrate + audioBps) / 1024;
        return "Bitrate: " + totalKbps + " kbps, Size: " + PlaybackUtils.INSTANCE.formatDownloadSize(context, trackInfo.bitrate + audioBps, durationMs);
    }

    /**
     * Runs on the background thread. playbackInfo is decoded with AppLog.decode and given to the
     * resolver. An encoding or JSON error leaves the token null, so the otp is used instead.
     */
    private void fetchOptions(final String playbackInfo, final String otp, final String extraParam) {
        String token = null;
        if (null != tokenProvider) {
            try {
                String infoJson = AppLog.decode(playbackInfo);
                token = tokenProvider.resolve(infoJson);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // True only when the resolver returned a non-null token.
        hasToken = (token != null);
        new OptionsFetcher(requireContext())
                .fetchOptions((null != token) ? token : otp, playbackInfo, extraParam, new OptionsFetcher.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions options) {
                        Log.i("OptionSelectorDialog", "onOptionsReceived");
                        binding.optionsView.setVisibility(View.VISIBLE);
                        binding.loadingView.setVisibility(View.GONE);
                        try {
                            // requireContext throws IllegalStateException once the fragment is
                            // detached; that exception is caught and logged here, leaving no
                            // buttons built.
                            showOptions(options, options.mediaInfo.duration);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOptionsNotReceived(SpecError error) {
                        String message = "onOptionsNotReceived : " + error.toString();
                        Log.e("OptionSelectorDialog", message);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                        // Dismisses after a failure, so the dialog never stays in its loading
                        // state.
                        dismiss();
                    }
                });
    }

    void startFetch(final String otp, final String playbackInfo, final String extraParam) {
        // A new thread is started for every call; it quits once the posted fetch has run.
        HandlerThread ht = new HandlerThread("OptionSelectorDialog");
        ht.start();
        new Handler(ht.getLooper()).post(() -> fetchOptions(playbackInfo, otp, extraParam));
        ht.quitSafely();
    }

    /**
     * Stores the options and the duration before building buttons, because the labels read
     * durationMs and submit passes these options on.
     */
    void showOptions(DownloadOptions options, long durationMs) {
        this.options = options;
        this.durationMs = durationMs;
        addTrackOptions(binding.optionsContainer, requireContext(), this.options.tracks);
    }

    @Override
    public int getTheme() {
        return R.style.bottomSheetTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext(), getTheme());
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = OptionSelectorDialogBinding.inflate(inflater, container, false);
        // Copies the host window's layout direction so the sheet follows the activity's text
        // direction.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.sheetBackground);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading view stays visible until onOptionsReceived swaps it for the options view.
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.optionsView.setVisibility(View.GONE);
        binding.clearButton.setOnClickListener(this::onClearClicked);
        binding.submitButton.setOnClickListener(this::onSubmitClicked);
        // start fetching options
        startFetch(otp, playbackInfo, extraParam);
    }

    /**
     * Unchecking a button removes its index; checking adds the index only if it is absent, so
     * selectedIndexes never holds duplicates.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button instanceof RadioButton) {
            RadioButton trackButton = (RadioButton) button;
            int trackIndex = (int) trackButton.getTag();
            if (false == trackButton.isChecked()) {
                // The cast selects List.remove(Object). Without it, remove(int) would delete by
                // position instead of by value.
                selectedIndexes.remove((Integer) trackIndex);
                return;
            }
            if (selectedIndexes.contains(trackIndex)) {
                return;
            }
            selectedIndexes.add(trackIndex);
        }
    }


    /**
     * Receives the fetched options, the selected track indexes in ascending order, and whether a
     * resolved token replaced the otp.
     */
    public interface TrackSelectionListener {
        void onSelected(DownloadOptions options, int[] selectedTrackIndexArray, boolean hasToken);
    }
}
