package com.renvafen.aualburda;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an audio service, and follows its changes: a loss
 * pauses playback, a gain resumes it when the service may resume by itself.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * API 26 and newer; true when the focus was granted at once.
     */
    public boolean requestFocus(AudioFocusRequest request) {
        // A missing AudioManager counts as not granted.
        return (audioManager != null) &&
                (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Before API 26; true when the focus was granted.
     */
    public boolean requestFocus(int stream) {
        // This helper is the listener, so abandonFocus() has to pass the same object.
        return (audioManager != null) &&
                (audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) ==
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Must be given the same request object that was used to request the focus.
     */
    public boolean abandonFocus(AudioFocusRequest request) {
        return (audioManager != null) &&
                (audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public boolean abandonFocus() {
        return (audioManager != null) &&
                (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                service.audioFocusState = AudioFocusState.Focused;
                // Resumes only what a focus loss paused, not what the user paused.
                service.playIfPaused(null);
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {
                // A lasting loss: the focus is not given back, so nothing resumes by itself.
                service.audioFocusState = AudioFocusState.NoFocus;
                service.pauseIfPlaying();
                service.setAutoResume(false);
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Ducking is handled as a pause too; auto-resume is left on, so the matching gain
                // plays again.
                service.audioFocusState = AudioFocusState.NoFocus;
                service.pauseIfPlaying();
                break;
            }
        }
    }
}
