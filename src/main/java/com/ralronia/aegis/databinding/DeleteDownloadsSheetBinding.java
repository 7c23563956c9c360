/*
 * Wraps the inflated delete_downloads_sheet layout. The fields come in matching groups: a size
 * text and a count text for the week-old, month-old and all groups, plus total size and count
 * texts and a note text. There is also one delete button for each group and a close button.
 * Callers fill the texts and wire the buttons through these fields, and getRoot returns the
 * inflated root.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding of res/layout/delete_downloads_sheet.xml.
 */
public final class DeleteDownloadsSheetBinding implements ViewBinding {
    private final View rootView;
    public final TextView weekOldSizeText;
    public final TextView monthOldSizeText;
    public final TextView allSizeText;
    public final TextView totalSizeText;
    public final TextView totalCountText;
    public final TextView weekOldCountText;
    public final TextView monthOldCountText;
    public final TextView allCountText;
    public final TextView noteText;
    public final View deleteWeekOldButton;
    public final View deleteMonthOldButton;
    public final View deleteAllButton;
    public final View closeButton;

    /**
     * Lookups run once, in field order; any id missing from the layout leaves its field null
     * instead of failing here.
     */
    private DeleteDownloadsSheetBinding(View rootView) {
        this.rootView = rootView;
        weekOldSizeText = rootView.findViewById(R.id.week_old_size_text);
        monthOldSizeText = rootView.findViewById(R.id.month_old_size_text);
        allSizeText = rootView.findViewById(R.id.all_size_text);
        totalSizeText = rootView.findViewById(R.id.total_size_text);
        totalCountText = rootView.findViewById(R.id.total_count_text);
        weekOldCountText = rootView.findViewById(R.id.week_old_count_text);
        monthOldCountText = rootView.findViewById(R.id.month_old_count_text);
        allCountText = rootView.findViewById(R.id.all_count_text);
        noteText = rootView.findViewById(R.id.note_text);
        deleteWeekOldButton = rootView.findViewById(R.id.delete_week_old_button);
        deleteMonthOldButton = rootView.findViewById(R.id.delete_month_old_button);
        deleteAllButton = rootView.findViewById(R.id.delete_all_button);
        closeButton = rootView.findViewById(R.id.close_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true, BindingInflater adds the root to parent, so parent must be
     * non-null; otherwise parent only supplies layout params.
     */
    public static DeleteDownloadsSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DeleteDownloadsSheetBinding(BindingInflater.inflate(inflater, R.layout.delete_downloads_sheet, parent, attachToParent));
    }
}
