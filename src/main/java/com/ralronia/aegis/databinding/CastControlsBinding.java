/*
 * Wraps the inflated cast_controls layout, whose root must be a ConstraintLayout, and holds final
 * references to its texts, artwork image, seek bar and control views. Every view is looked up
 * exactly once, in the constructor. Callers then fill the texts and attach listeners through these
 * fields. Unlike the other bindings here, it is always inflated without a parent, and the caller
 * places the root.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding of res/layout/cast_controls.xml.
 */
public final class CastControlsBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final TextView castDeviceText;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView positionText;
    public final TextView durationText;
    public final TextView speedText;
    public final ImageView backgroundImage;
    public final ImageView playPauseButton;
    public final SeekBar seekBar;
    public final View volumeButton;
    public final View forwardButton;
    public final View rewindButton;
    public final View chaptersButton;
    public final View searchButton;
    public final View captionsButton;

    /**
     * Each lookup runs once; a view swapped into the layout later is not reflected in these final
     * fields, and a missing id leaves its field null.
     */
    private CastControlsBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        castDeviceText = rootView.findViewById(R.id.cast_device_text);
        titleText = rootView.findViewById(R.id.title_text);
        subtitleText = rootView.findViewById(R.id.subtitle_text);
        positionText = rootView.findViewById(R.id.position_text);
        durationText = rootView.findViewById(R.id.duration_text);
        speedText = rootView.findViewById(R.id.speed_text);
        backgroundImage = rootView.findViewById(R.id.background_image);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        seekBar = rootView.findViewById(R.id.seek_bar);
        volumeButton = rootView.findViewById(R.id.volume_button);
        forwardButton = rootView.findViewById(R.id.forward_button);
        rewindButton = rootView.findViewById(R.id.rewind_button);
        chaptersButton = rootView.findViewById(R.id.chapters_button);
        searchButton = rootView.findViewById(R.id.search_button);
        captionsButton = rootView.findViewById(R.id.captions_button);
    }

    /**
     * Narrows the return type so callers get the ConstraintLayout without a cast.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the root's own layout_* attributes get no LayoutParams, so whoever adds
     * the root supplies them; a root that is not a ConstraintLayout throws ClassCastException
     * here.
     */
    public static CastControlsBinding inflate(LayoutInflater inflater) {
        return new CastControlsBinding((ConstraintLayout) inflater.inflate(R.layout.cast_controls, null, false));
    }
}
