/*
 * Wraps one inflated track_item layout, a title text and an icon. Each instance serves a single
 * inflated item, with both views looked up once at construction.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding of res/layout/track_item.xml.
 */
public final class TrackItemBinding implements ViewBinding {
    private final View rootView;
    public final TextView textTitle;
    public final ImageView icon;

    private TrackItemBinding(View rootView) {
        this.rootView = rootView;
        textTitle = rootView.findViewById(R.id.text_title);
        icon = rootView.findViewById(R.id.icon);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static TrackItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Pass the list's parent with attachToParent false so the item gets parent-typed layout
        // params but is not added to it.
        return new TrackItemBinding(BindingInflater.inflate(inflater, R.layout.track_item, parent, attachToParent));
    }
}
