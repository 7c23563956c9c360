/*
 * Inflates a layout with its parent supplied only for layout params, then adds it to that parent
 * when attachToParent is true, which then needs a non-null parent.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The inflate step every binding of this package shares.
 */
final class BindingInflater {
    private BindingInflater() {
    }

    static View inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return root;
    }
}
