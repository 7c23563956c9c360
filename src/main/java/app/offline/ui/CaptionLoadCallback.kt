/*
 * Routes caption loading results to the screen. A successful load hides the status text view and
 * hands the captions to the adapter. An error shows that view with a message picked by the error
 * kind.
 */
package app.offline.ui

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import app.captions.Caption
import app.captions.CaptionLoadListener
import app.captions.CaptionLoadListener.CaptionError

class CaptionLoadCallback(
        private val view: AppCompatTextView,
        private val adapter: CaptionAdapter,
        private val controls: PlayerTrackControls
) : CaptionLoadListener {
    override fun onCaptionsLoaded(captions: List<Caption?>) {
        // Hiding the status view clears any earlier error message from sight.
        view.visibility = View.GONE
        adapter.setCaptions(captions)
    }

    override fun onError(error: CaptionError?) {
            view.visibility = View.VISIBLE
            // Messages come from the controls' context. A null error, or any kind not listed,
            // leaves the view visible with empty text.
            view.text = when (error) {
                CaptionError.CAPTION_NOT_SELECTED -> {
                    controls.context.getString(R.string.caption_not_selected)
                }
                CaptionError.UNABLE_TO_PARSE_CAPTION_FILE -> {
                    controls.context.getString(R.string.unable_to_parse_caption_file)
                }
                CaptionError.INVALID_FILE_URL -> {
                    controls.context.getString(R.string.invalid_file_url)
                }
                CaptionError.NETWORK_ERROR -> {
                    controls.context.getString(R.string.network_error)
                }
                else -> {
                    ""
                }
            }
    }
}
