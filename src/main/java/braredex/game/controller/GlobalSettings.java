/*
 * Holds app-wide preferences and play statistics in one lazily created, serializable instance.
 * getInstance creates it on first use, and restore can swap in another instance, such as a
 * deserialized one. Most accessors only read or write fields, but a few combine them with other
 * state: button confirmation is off while the tutorial runs, and the donation request counts as
 * seen once ads are removed. Changing music volume notifies SoundPlayer. Each finished game
 * updates the counters and persists them through SettingsStorage.
 */
package braredex.game.controller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import braredex.game.model.GameMode;
import braredex.gui.util.DefaultGameSettings;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;

public class GlobalSettings implements Serializable{

	/**
	 * Null until getInstance or restore sets it; isInitialized reports this without creating one.
	 */
	private static GlobalSettings instance;

	private boolean chessboardLabelsOn = false;
	private boolean numsShown = false;
	private boolean confirmWithButtonEnabled = false;
	private boolean trueColorEnabled = true;
	private boolean adsRemoved = false;
	
	private float soundVolume = 1f;
	private float musicVolume = 0.8f;

	private int gameplays = 0;
	private int wins = 0;
	
	private DonateTestingGroup donateTestingGroup;
	private boolean donationRequestSeen = false;

	/**
	 * Keyed by account name, then by game mode; an account counts as loaded once it has an entry
	 * here.
	 */
	private Map<String, Map<GameMode, DefaultGameSettings>> defaultGameSettings =
			new HashMap<String, Map<GameMode,DefaultGameSettings>>();

	public static boolean isInitialized(){
		return instance != null;
	}

	public static GlobalSettings getInstance() {
		if (instance == null){
			instance = new GlobalSettings();
		}
		return instance;
	}

	/**
	 * Replaces the shared instance outright, so later getInstance calls return this object and not
	 * a new one.
	 */
	public static void restore(GlobalSettings instance) {
		GlobalSettings.instance = instance;
	}
	
	private GlobalSettings(){
		// do nothing
	}

	public boolean isChessboardLabelsOn() {
		return chessboardLabelsOn;
	}
	
	public boolean isNumsShown() {
		return numsShown;
	}

	public void setNumsShown(boolean numsShown) {
		this.numsShown = numsShown;
	}

	public boolean isTrueColorEnabled(){
		return trueColorEnabled;
	}
	
	public boolean isConfirmWithButtonEnabled() {
		// Returns false for the whole tutorial, whatever the stored flag is.
		return !TutorialController.isInProgress() && confirmWithButtonEnabled;
	}
	
	public void setConfirmWithButtonEnabled(boolean confirmWithButtonEnabled) {
		this. confirmWithButtonEnabled = confirmWithButtonEnabled;
	}
	
	public boolean isAnimationEnabled(){
		// Animation cannot be turned off here; the result is constant.
		return true;
	}
	
	public float getSoundVolume() {
		return soundVolume;
	}

	public void setSoundVolume(float soundVolume) {
		this.soundVolume = soundVolume;
	}

	public float getMusicVolume() {
		return musicVolume;
	}

	public void setMusicVolume(float musicVolume) {
		// The field is written before SoundPlayer is notified, so a getMusicVolume call made
		// during that notification sees the new value.
		this.musicVolume = musicVolume;
		SoundPlayer.updateMusicVolume();
	}
	
	public DefaultGameSettings getDefaultGameSettings(String accountName, GameMode mode) {
		// Returns null for an account with no entry, and HashMap.get also gives null for a mode
		// missing from a loaded account's map.
		if(!gameSettingsLoaded(accountName)){
			return null;
		}
		return defaultGameSettings.get(accountName).get(mode);
	}

	public void setDefaultGameSettings(String accountName,
			Map<GameMode, DefaultGameSettings> defaultGameSettings) {
		// Replaces any map stored earlier for the same account.
		this.defaultGameSettings.put(accountName, defaultGameSettings);
	}

	public boolean gameSettingsLoaded(String accountName){
		return defaultGameSettings.containsKey(accountName);
	}

	public void setTrueColorEnabled(boolean trueColorEnabled) {
		this.trueColorEnabled = trueColorEnabled;
	}

	public boolean isAdRemovalActive() {
		return adsRemoved;
	}
	
	public void setAdsRemoved(boolean adReoved) {
		this.adsRemoved = adReoved;
	}

	public int getGameplays() {
		return gameplays;
	}

	public int getWins() {
		return wins;
	}
	
	/**
	 * Overwrites both counters without persisting them, unlike reportGameFinished.
	 */
	public void loadGameplayData(int gameplays, int wins) {
		this.gameplays = gameplays;
		this.wins = wins;
	}
	
	public void reportGameFinished(boolean win) {
		// Each finished game counts as a gameplay, and only wins raise wins. Storage is called
		// after both counters change.
		gameplays++;
		if(win) {
			wins++;
		}
		SettingsStorage.storeGameplayData();
	}
	
	public DonateTestingGroup getDonateTestingGroup() {
		return donateTestingGroup;
	}

	public void setDonateTestingGroup(int index) {
		// The index follows declaration order, so 2 gives WINS_3; an index outside 0..5 throws
		// ArrayIndexOutOfBoundsException. The group stays null until this is called.
		donateTestingGroup = DonateTestingGroup.values()[index];
	}

	public boolean isDonationRequestSeen() {
		// Removing ads counts as having seen the request, even if donationRequestSeen is false.
		return donationRequestSeen || adsRemoved;
	}
	
	public void setDonationRequestSeen(boolean donationRequestSeen) {
		this.donationRequestSeen = donationRequestSeen;
	}
	
	public enum DonateTestingGroup {
		GAMEPLAYS_3, GAMEPLAYS_7, WINS_3, WIN_RATIO_50, RANKED_150, DIFFICULTY_NORMAL;
	}

}
