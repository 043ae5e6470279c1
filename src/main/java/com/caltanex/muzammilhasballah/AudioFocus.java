package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for the audio focus on behalf of a playback service and gives it back.
 */
class AudioFocus
{
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocus(Context context, AudioManager.OnAudioFocusChangeListener listener)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks for lasting focus. Only an immediate grant gives true, and any other result gives
     * false.
     */
    @SuppressWarnings("deprecation")
    boolean requestFocus(int stream)
    {
        return audioManager.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    void abandonFocus()
    {
        // Focus is given back by the listener it was requested with, which is why the listener is
        // kept.
        audioManager.abandonAudioFocus(listener);
    }
}
