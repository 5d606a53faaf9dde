package braredex.platformSpecific;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.game.model.BackupPackage;
import braredex.game.model.GameMode;
import braredex.gui.util.DefaultGameSettings;

/**
 * Persists settings and saved games in the activity's private SharedPreferences and loads them
 * back into GlobalSettings and GameControl. initialize must run first: it keeps the activity and
 * reads volumes, gameplay counts and flags. On first run it picks a random donate testing group
 * and writes it back at once. Most other methods do nothing while no activity is set. Per-account
 * data uses keys prefixed with the account name, and game-mode settings and saved games are stored
 * as Gson JSON. Each saved game carries a version number.
 */
public class SettingsStorage {
	private static Activity activity = null;
	
	/**
	 * Written with each stored game; loadGameSettings discards a save whose stored version
	 * differs, and a missing version reads as 0.
	 */
	private static int SAVE_VERSION = 1;
	
	private SettingsStorage () {}
	
	public static void initialize (Activity activity) {
		SettingsStorage.activity = activity;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		GlobalSettings gs = GlobalSettings.getInstance();
		
		gs.setSoundVolume(prefs.getFloat("soundVol", 1));
		gs.setMusicVolume(prefs.getFloat("musicVol", 0.8f));
		Random rand = new Random();
		// The random ordinal, from 0 to count-1, is used only when "dtg" has never been stored.
		gs.setDonateTestingGroup(prefs.getInt("dtg", rand.nextInt(GlobalSettings.DonateTestingGroup.values().length)));		
		gs.loadGameplayData(prefs.getInt("gameplays", 0), prefs.getInt("wins", 0));
		gs.setDonationRequestSeen(prefs.getBoolean("dntReqSeen", false));
		gs.setConfirmWithButtonEnabled(prefs.getBoolean("confirm_button", false));
		
		// Storing the group now keeps it fixed, so later launches read it back instead of drawing
		// a new one.
		storeDonationScreenData();
	}
	
	public static void storeAppSettings () {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			GlobalSettings gs = GlobalSettings.getInstance();
			
			editor.putFloat("soundVol", gs.getSoundVolume());
			editor.putFloat("musicVol", gs.getMusicVolume());
			editor.putBoolean("confirm_button", gs.isConfirmWithButtonEnabled());
			editor.putInt("dtg",gs.getDonateTestingGroup().ordinal());
			editor.putBoolean("dntReqSeen", gs.isDonationRequestSeen());
	
			editor.commit();
		}
	}
	
	public static void storeDonationScreenData() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		GlobalSettings gs = GlobalSettings.getInstance();
		
		editor.putInt("dtg",gs.getDonateTestingGroup().ordinal());		
		editor.putBoolean("dntReqSeen", gs.isDonationRequestSeen());
			
		editor.commit();
	}
	
	public static void storeGamePrefs (GameMode gm, String account) {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			GlobalSettings gs = GlobalSettings.getInstance();
			Gson gson = new Gson();
			
			// The key is "<account>_<mode>_prefs"; for example, account "acc" gives
			// "acc_<MODE>_prefs". loadGameSettings reads the same key.
			editor.putString(account + "_" +gm.toString() + "_prefs", gson.toJson(gs.getDefaultGameSettings(account, gm)));
			Log.d("braredex", "Stored prefs: " + account);
			editor.commit();
		}
	}

	public static void storeGame (BackupPackage backup) {
		// Games played during the tutorial are not saved, so they never overwrite a stored game.
		if (activity != null && !TutorialController.isInProgress()) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			Gson gson = new Gson();
			
			editor.putString(backup.getAccountName() + "_game", gson.toJson(backup));
			editor.putInt(backup.getAccountName() + "_game_version", SAVE_VERSION);
			Log.d("braredex", "Stored game: " + backup.getAccountName());
			editor.commit();
		}
	}

	public static void storeGameplayData () {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			GlobalSettings gs = GlobalSettings.getInstance();
			
			editor.putInt("gameplays", gs.getGameplays());
			editor.putInt("wins", gs.getWins());
			
			editor.commit();
		}
	}

	public static void loadGameSettings (String account) {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			Gson gson = new Gson();
	
			// Settings are read from storage only once per account; later calls skip straight to
			// the game restore.
			if (!GlobalSettings.getInstance().gameSettingsLoaded(account)) {
				Map<GameMode, DefaultGameSettings> gameSettings = new EnumMap<GameMode, DefaultGameSettings>(GameMode.class);
				
				for (GameMode gm: GameMode.values()) {
					String prefsJSON = prefs.getString(account + "_" + gm.toString() + "_prefs", "");
					// An empty string means nothing was stored for this mode, so defaults are
					// used.
					if (prefsJSON.equals(""))
						gameSettings.put(gm, new DefaultGameSettings());
					else
						gameSettings.put(gm, gson.fromJson(prefsJSON, DefaultGameSettings.class));
				}
				
				GlobalSettings.getInstance().setDefaultGameSettings(account, gameSettings);			
				Log.d("braredex", "Restored prefs: " + account);
			}
			
			// A stored game is restored only when no game is running or the running game belongs
			// to another account. This prevents replacing a game in progress for the same account.
			if (GameControl.getInstance() == null || 
					(GameControl.getInstance().getGameState() == GameState.NOT_RUNNIG) ||
					(!account.equals(GameControl.getInstance().getAccountName()))) {
				String gameJSON = prefs.getString(account + "_game", "");
				int ver = prefs.getInt(account + "_game_version", 0);
				Log.d("braredex", "Restored game: " + account);

				// An empty string, written by clearStoredGame, or a version mismatch both clear
				// the game instead of restoring it.
				if (gameJSON.equals("") || ver != SAVE_VERSION)
					GameControl.clear();
				else {
					BackupPackage backup = gson.fromJson(gameJSON, BackupPackage.class);
					GameControl.restore(backup);
				}				
			}
		}
	}
	
	public static void clearStoredGame(String account) {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			// An empty string is written instead of removing the key; loadGameSettings treats it
			// as no saved game. The version key is left as it is.
			editor.putString(account + "_game", "");
			Log.d("braredex", "Game cleared: " + account);
			
			editor.commit();
		}		
	}
	
	private static int getAdCycle () {
		return activity.getPreferences(Context.MODE_PRIVATE).getInt("ad_cycle", 0);
	}
	
	public static boolean showFullAd () {
		// The activity check comes before getAdCycle, so a null activity is never dereferenced. A
		// full ad shows on cycle values 2 and 4, which is two of every five.
		return !GlobalSettings.getInstance().isAdRemovalActive() && activity != null && (getAdCycle() == 2 || getAdCycle() == 4); 
	}
	
	public static void incAdCycle () {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			// The cycle wraps through 0 to 4; for example, 4 + 1 = 5 becomes 0.
			editor.putInt("ad_cycle", ((getAdCycle() + 1) % 5));
			editor.commit();
		}
	}

	public static void storePreferedMode(GameMode gm) {
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt("prefMode", gm.ordinal());			
			
			editor.commit();
		}
	}
	
	public static GameMode getPreferedMode () {
		GameMode gm;
		if (activity == null)
			gm = null;
		else {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			// The stored ordinal indexes GameMode.values(), and the default 0 picks the first
			// mode.
			gm = GameMode.values()[prefs.getInt("prefMode", 0)];
		}
		
		return gm;
	}
	
	public static boolean getAutoConnect () {
		// Reads false when no activity is set.
		return activity != null ? activity.getPreferences(Context.MODE_PRIVATE).getBoolean("autoConnect", false) : false;		
	}

	public static void setAutoConnect(boolean autoConnect) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("autoConnect", autoConnect);			

		editor.commit();
	}
}
