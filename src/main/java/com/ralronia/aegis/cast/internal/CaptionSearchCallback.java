/*
 * Shows the result of one caption search in the search dialog. A successful load hides the error
 * text and passes the matching captions to the results adapter. A failure shows the error text,
 * with a message taken from the activity's string resources according to the error kind.
 */
package com.ralronia.aegis.cast.internal;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import app.offline.ui.CaptionAdapter;

import com.ralronia.aegis.R;

import app.captions.Caption;
import app.captions.CaptionLoadListener;

/**
 * The activity is held only to look up message strings; the error view and adapter belong to the
 * dialog that started the search.
 */
public final class CaptionSearchCallback implements CaptionLoadListener {
    final AppCompatTextView errorView;

    final CaptionAdapter adapter;

    final CustomExpandedControlsActivity activity;

    /**
     * A new instance is made for each query change, so each callback writes into the error view
     * and adapter of the dialog that started it.
     */
    CaptionSearchCallback(AppCompatTextView appCompatTextView, CaptionAdapter searchResultsAdapter, CustomExpandedControlsActivity customExpandedControlsActivity) {
        this.errorView = appCompatTextView;
        this.adapter = searchResultsAdapter;
        this.activity = customExpandedControlsActivity;
    }

    @Override
    public void onCaptionsLoaded(List<? extends Caption> captions) {
        // Hiding the error text first removes any message left over from an earlier failed query.
        this.errorView.setVisibility(View.GONE);
        this.adapter.setCaptions(captions);
    }

    @Override
    public void onError(CaptionLoadListener.CaptionError captionError) {
        this.errorView.setVisibility(View.VISIBLE);

        // The empty default stays when the error is null or a kind the switch does not list, so
        // the error view is shown but blank.
        String msg = "";

        if (captionError != null) {
            switch (captionError) {
                case CAPTION_NOT_SELECTED:
                    msg = activity.getString(R.string.caption_not_selected);
                    break;
                case UNABLE_TO_PARSE_CAPTION_FILE:
                    msg = activity.getString(R.string.unable_to_parse_caption_file);
                    break;
                case INVALID_FILE_URL:
                    msg = activity.getString(R.string.invalid_file_url);
                    break;
                case NETWORK_ERROR:
                    msg = activity.getString(R.string.network_error);
                    break;
            }
        }

        this.errorView.setText(msg);
    }

}
