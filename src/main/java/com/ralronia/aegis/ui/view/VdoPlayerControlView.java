/*
 * A final view that keeps the track controls of its parent unchanged; its two constructors and its
 * params-generator setter only pass their arguments to the superclass.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import app.offline.ui.PlayerTrackControls;
import params.VdoParamsGenerator;

public final class VdoPlayerControlView extends PlayerTrackControls {

    public VdoPlayerControlView(Context context, AttributeSet attrs) {
        // Forwards to the three-argument constructor with 0, so no default style attribute is
        // applied.
        this(context, attrs, 0);
    }

    public VdoPlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVdoParamsGenerator(VdoParamsGenerator paramsGenerator) {
        super.setVdoParamsGenerator(paramsGenerator);
    }

}
