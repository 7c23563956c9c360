/*
 * Requests and releases media playback audio focus through the system audio manager, using one
 * prebuilt focus request. The constructor builds that AudioFocusRequest once and binds it to the
 * caller's listener. Both requestFocus and abandonFocus reuse that same object, so abandoning
 * releases exactly the focus that requesting obtained.
 */
package app.offline.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class AudioFocusHelper {

    /**
     * Held for the helper's whole life, so focus can still be abandoned after its context is gone.
     */
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        super();

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = focusListener;

        buildFocusRequest();
    }

    private void buildFocusRequest() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // Requests full focus for media playback and accepts a delayed grant, so focus changes
        // reach the caller's listener.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    public boolean requestFocus() {
        // Returns true only for an immediate grant. A failed request gives false, and so does a
        // delayed one, whose gain arrives later through the listener.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(focusRequest);
    }
}
