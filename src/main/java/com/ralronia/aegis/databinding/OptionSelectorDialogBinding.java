/*
 * Wraps the inflated option_selector_dialog layout. It exposes a RadioGroup, a container for
 * option rows, separate options and loading views that the caller can toggle, and clear and submit
 * controls. All lookups happen once, at construction.
 */
package com.ralronia.aegis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding of res/layout/option_selector_dialog.xml.
 */
public final class OptionSelectorDialogBinding implements ViewBinding {
    private final View rootView;
    public final RadioGroup trackGroup;
    /**
     * Typed as ViewGroup rather than View, so callers can add option views to it directly.
     */
    public final ViewGroup optionsContainer;
    public final View optionsView;
    public final View loadingView;
    public final View clearButton;
    public final View submitButton;

    private OptionSelectorDialogBinding(View rootView) {
        this.rootView = rootView;
        trackGroup = rootView.findViewById(R.id.track_group);
        optionsContainer = rootView.findViewById(R.id.options_container);
        optionsView = rootView.findViewById(R.id.options_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        clearButton = rootView.findViewById(R.id.clear_button);
        submitButton = rootView.findViewById(R.id.submit_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static OptionSelectorDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation and optional attachment go through BindingInflater, like the other bindings of
        // this package.
        return new OptionSelectorDialogBinding(BindingInflater.inflate(inflater, R.layout.option_selector_dialog, parent, attachToParent));
    }
}
