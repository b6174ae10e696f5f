package com.talrofen.blackmail.controllers;

import android.media.MediaPlayer;

import com.talrofen.blackmail.MainActivity;
import com.talrofen.common.Logger;

/**
 * Plays the game's sounds and its music from res/raw, found by name. One music track plays at a time.
 */
public class SoundController {

	private MainActivity mainActivityInstance;
	private MediaPlayer musicPlayer = null;

	public SoundController(MainActivity mainAct) {
		mainActivityInstance = mainAct;
		Logger.debug("SC -> SoundController: Initializing");
	}

	public void playSound(String soundName, String extension, boolean looped) {
		MediaPlayer player = createPlayer(soundName, extension, looped);
		// A one-shot sound releases its player once it finishes.
		if (player != null && !looped) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		}
	}

	public void playMusic(String soundName, String extension, boolean looped) {
		// The previous track is stopped and released first, so only one track plays at a time.
		stopMusic();
		// When the sound is missing this stays null, and stopMusic then does nothing.
		musicPlayer = createPlayer(soundName, extension, looped);
	}

	public void stopMusic() {
		if (musicPlayer != null) {
			Logger.debug("SC -> stopMusic");
			musicPlayer.stop();
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/**
	 * Starts the raw resource with the given name; the extension is only logged, as a resource
	 * is found by its name alone. Null when there is no such sound.
	 */
	private MediaPlayer createPlayer(String soundName, String extension, boolean looped) {
		// getIdentifier returns 0 when no raw resource has this name.
		int resId = mainActivityInstance.getResources().getIdentifier(soundName, "raw", mainActivityInstance.getPackageName());
		if (resId == 0) {
			Logger.warn("SC -> createPlayer: No sound named '" + soundName + "." + extension + "'");
			return null;
		}
		// create returns null when the resource cannot be prepared for playback.
		MediaPlayer player = MediaPlayer.create(mainActivityInstance, resId);
		if (player == null) {
			Logger.warn("SC -> createPlayer: Can not play '" + soundName + "." + extension + "'");
			return null;
		}
		Logger.debug("SC -> createPlayer: Playing '" + soundName + "." + extension + "', looped=" + looped);
		player.setLooping(looped);
		player.start();
		return player;
	}
}
