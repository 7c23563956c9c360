/*
 * Wraps the inflated bottom_sheet_track layout and exposes its single RecyclerView. The view is
 * looked up once when the binding is built, and getRoot returns the inflated root.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding of res/layout/bottom_sheet_track.xml.
 */
public final class BottomSheetTrackBinding implements ViewBinding {
    private final View rootView;
    public final RecyclerView recyclerView;

    private BottomSheetTrackBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout has no view with this id, and the final field
        // then stays null.
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static BottomSheetTrackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // BindingInflater does the inflate and optional attach, so this binding only adds the
        // lookup.
        return new BottomSheetTrackBinding(BindingInflater.inflate(inflater, R.layout.bottom_sheet_track, parent, attachToParent));
    }
}
