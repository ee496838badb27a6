/*
 * Runs soundboard audio as a service built on AudioService. Intents sent to onStartCommand are
 * matched against fixed action strings and routed to the matching playback methods. Playing while
 * already playing seeks to zero first, so the sound restarts. Audio focus goes through
 * audioFocusHelper: a cached AudioFocusRequest on Android O and later, the stream-based call
 * before that. audioFocusState records the outcome so repeated calls are skipped. Once the media
 * player is prepared, the state moves to Playing, the notification is updated and playback starts;
 * URL loading, artwork loading and the playback hooks do nothing here.
 */
package com.renvafen.aualburda;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/* --- IBINDERS --- */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new LocalBinder that wraps this service.
		return new LocalBinder<SoundboardService>(this);
	}
	/* --- IBINDERS --- */

	@Override
	public final String getPlayAction() {
		// These action strings must match the ones tested in onStartCommand. Changing only one
		// side leaves that action unhandled.
		return "com.renvafen.aualburda.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.renvafen.aualburda.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.renvafen.aualburda.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.renvafen.aualburda.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.renvafen.aualburda.soundboard.action.REWIND";
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getRequestCode() {
		return 2;
	}

	@Override
	protected final void loadUrl(String url, long position) {
	}

	@Override
	protected final void loadArtwork(String thumbUrl) {}

	@Override
	final void play(Intent intent) {
		// The seek happens only when playback is already running and the controls support SEEK_TO;
		// otherwise super.play runs directly.
		if (playbackState == PlaybackState.Playing) {
			if (playbackControls != null) {
				if (playbackControls.supportsAction(PlaybackControls.PlayerAction.SEEK_TO)) {
					playbackControls.seekTo(0);	// playing again restarts the sound from the beginning
				}
			}
		}
		super.play(intent);
	}

	// focus
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so abandonAudioFocus passes the same request object that
		// requestAudioFocus used.
		if (focusRequest == null) {
			// Asks for full focus and accepts a delayed grant. With setWillPauseWhenDucked(true),
			// a duck event goes to the listener instead of the system lowering the volume.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}

		return focusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		// AudioFocusRequest exists only from Android O, so older versions use the helper's
		// no-argument overload. If the helper reports failure, the state stays Focused and a later
		// call tries again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
					audioFocusState = AudioFocusState.NoFocus;
				}
			}
		} else {
			if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.abandonFocus()) {
					audioFocusState = AudioFocusState.NoFocus;
				}
			}
		}
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Skipped when focus is already held or there is no helper. The state changes only
			// when the helper reports success.
			if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(getAudioFocusRequest())) {
					audioFocusState = AudioFocusState.Focused;
				}
			}
		} else {
			if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					audioFocusState = AudioFocusState.Focused;
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification text is built and the player is
		// started.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " ("+ getString(R.string.audio_notification_playing) +")");
		startPlayer();
	}

	@Override
	protected final void onPlaybackStarted() {}

	@Override
	protected final void onPlaybackStopped() {}

	@Override
	protected final void onPlaybackSkipped() {}

	@Override
	protected final void onPlaybackPaused() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing and falls through to the return.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.renvafen.aualburda.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.renvafen.aualburda.soundboard.action.PAUSE".equals(action)) {
				pause(true);	// true = fromUser
			} else if ("com.renvafen.aualburda.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.renvafen.aualburda.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.renvafen.aualburda.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.renvafen.aualburda.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.renvafen.aualburda.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.renvafen.aualburda.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		return START_NOT_STICKY;	// don't restart
	}

}
