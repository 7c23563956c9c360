/*
 * Handles the controls' picture-in-picture request. At call time it looks up the fragment's
 * current activity, checks the device feature, and enters picture-in-picture with default
 * parameters. Any failure is only logged.
 */
package actions;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;

import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import app.offline.ui.PlayerTrackControls;
import app.util.AppLog;

/**
 * Puts the fragment's activity into picture-in-picture mode when the controls ask for it. Built in
 * a field initializer of the fragment, so it only keeps the fragment.
 */
public class PipRequestHandler implements PlayerTrackControls.PipRequestListener {
    private static final String TAG = "PipRequestHandler";
    private final VdoPlayerUIFragment fragment;

    public PipRequestHandler(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPipRequested() {
        // The activity is looked up on each request because the fragment may be detached; in that
        // case it is null and the request is dropped.
        Activity activity = fragment.getActivity();
        if (activity == null
                || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return;
        }
        // enterPictureInPictureMode throws IllegalStateException when the activity cannot enter
        // the mode; the exception is logged and the request is ignored.
        try {
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        } catch (IllegalStateException e) {
            // the activity does not declare supportsPictureInPicture
            AppLog.warn(TAG, e.getMessage());
        }
    }
}
