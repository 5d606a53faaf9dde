/*
 * Plays background music and short sound effects from raw resources, looked up by name in package
 * pkg through the stored context. Music uses one player at a time, and its completion listener
 * calls playNextTrack, so tracks follow each other. In game the next track is drawn at random from
 * a pool. Outside a game the menu track plays. Each effect gets its own player, kept until it
 * finishes; delayed effects wait on a small thread pool first. initialize must run before any
 * playback, because every lookup uses context and pkg.
 */
package braredex.platformSpecific;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import braredex.game.controller.GlobalSettings;

public class SoundPlayer {

	private static MediaPlayer musicPlayer= null;

	/**
	 * Pool of in-game tracks not yet played this round. playNextTrack refills it with music1 to
	 * music4 once it is empty and removes one at random each time, so all four play before any
	 * repeats.
	 */
	private static List<String> tracks = new LinkedList<String>();
	private static String currTrack = null;

	private static boolean inGame = false;

	private static Random rand = new Random();

	/**
	 * Keeps a reference to each effect player from start until its completion listener releases
	 * it.
	 */
	private static Set<MediaPlayer> activePlayers = new HashSet<MediaPlayer>();

	private static Context context;
	private static String pkg;

	private SoundPlayer() {}

	public static void setInGame(boolean inGame) {
		SoundPlayer.inGame = inGame;
	}

	private static MediaPlayer.OnCompletionListener musicSwitchingListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			playNextTrack();
		}
	};

	/**
	 * setInGame only affects the next choice made here, not the track already playing.
	 */
	public static void playNextTrack() {
		if(inGame) {
			if(tracks.isEmpty()) {
				for(int i = 1; i <= 4; i++)
					tracks.add("music" + i);
			}
			currTrack = tracks.remove(rand.nextInt(tracks.size()));
		} else
			currTrack = "music_menu";

		// The old player is stopped and released before the new one is created, so only one music
		// player exists at a time.
		if(musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.release();
		}

		musicPlayer = MediaPlayer.create(context, context.getResources().getIdentifier(currTrack, "raw", pkg));
		updateMusicVolume();
		musicPlayer.setOnCompletionListener(musicSwitchingListener);
		musicPlayer.start();
	}

	public static void updateMusicVolume() {
		float vol = GlobalSettings.getInstance().getMusicVolume();
		musicPlayer.setVolume(vol, vol);
	}

	public static void pauseMusic() {
		if(musicPlayer != null)
			musicPlayer.pause();
	}

	public static void resumeMusic() {
		if(musicPlayer != null)
			musicPlayer.start();
	}

	public static void initialize(Context context, String pkg) {
		SoundPlayer.context = context;
		SoundPlayer.pkg = pkg;
		// Only the first call starts music; later calls just replace context and package.
		if(musicPlayer == null)
			playNextTrack();
	}

	public static void playSoundDelayed(String id, int delay) {
		DelayedPlayer.executor.execute(new DelayedPlayer(delay, id));
	}

	private static class DelayedPlayer implements Runnable {

		/**
		 * With five threads, at most five delayed sounds sleep at once; further ones queue, so
		 * their waits add up.
		 */
		public static Executor executor = Executors.newFixedThreadPool(5);

		private int delay;
		private String id;

		public DelayedPlayer(int delay, String id) {
			this.delay = delay;
			this.id = id;
		}

		@Override
		public void run() {
			try {
				// delay is in milliseconds; an interrupt ends the wait early, but the sound still
				// plays.
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			playSound(id);
		}

	}

	private static MediaPlayer.OnCompletionListener releaseOnFinishListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			// playSound adds under the same class lock, from the sound threads.
			synchronized (SoundPlayer.class) {
				activePlayers.remove(mp);
			}
		}
	};

	public synchronized static void playSound(String id) {
		float vol = GlobalSettings.getInstance().getSoundVolume();
		// At zero volume no player is created at all.
		if(vol != 0) {
			MediaPlayer player = MediaPlayer.create(context, context.getResources().getIdentifier(id, "raw", pkg));
			activePlayers.add(player);
			player.setOnCompletionListener(releaseOnFinishListener);
			player.setVolume(vol, vol);
			player.start();
		}
	}

}
