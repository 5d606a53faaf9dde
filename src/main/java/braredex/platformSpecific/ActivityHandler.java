/*
 * Static hub for app-wide startup and lifecycle work. init sets up crash reporting, the image
 * loader, fonts, device metrics, sound, end-game strings and analytics from one activity. onStart
 * and onStop keep a shared count of started activities, so music pauses only when the last one
 * stops. createIABHelper builds and starts the billing helper. After an inventory is fetched,
 * setInventory replaces the built-in donation labels with store prices, which getDonationPrice
 * reads by index.
 */
package braredex.platformSpecific;

import android.app.Activity;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class ActivityHandler {
	public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	private static final boolean googlePlayAvailable = true;

	public static final String SKU_REMOVE_ADS = "remove_ads";
	public static final String SKU_REMOVE_ADS_AMAZON = "ad_blocker";
	public static final String[] DONATION_SKUS = new String[] {"donate_1", "donate_2", "donate_3", 
		"donate_5", "donate_7", "donate_10", "donate_15", };
	/**
	 * Fallback labels used until setInventory runs. They line up index by index with
	 * DONATION_SKUS, seven entries each; for example, index 4 gives "$7.50" for "donate_7".
	 */
	private static List<String> donationAmounts = Arrays.asList((new String[] {"$1","$2","$3", "$5","$7.50", "$10", "$15"}));

	private static OpenIabHelper iabHelper;
	private static Inventory  inventory;
	
	private ActivityHandler () { }
	
	/**
	 * Shared by every activity; it is raised in onStart and lowered in onStop.
	 */
	private static int activitiesRunning = 0;

	public static void init (Activity act) {
		// Crittercism statistical error gather
		Crittercism.initialize(act.getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		// Image loader
		ImageLoader.initialize(act.getResources(), act.getPackageName());
		// Font and Color manager
		FontAndColorManager.initialize(act);
		// Device specs holder
		DeviceSpecs.initialize(act.getWindowManager());
		
		// Sound player
		SoundPlayer.initialize(act, act.getPackageName());
		// endGame text provider
		EndGameStrings.initialize(act);

		// Standard analytics of the game
		FlurryAgent.init(act, "YOUR_FLURRY_API_KEY");		
	}
	
	public static void onStart (Activity act ) {
		FlurryAgent.onStartSession(act);
		activitiesRunning ++;
		SoundPlayer.resumeMusic();
	}
	public static void onStop (Activity act) {
		FlurryAgent.onEndSession(act);
		activitiesRunning --;

		// If the next activity's onStart comes before the previous one's onStop, the count never
		// reaches 0, so music keeps playing across screens.
		if (activitiesRunning == 0)
			SoundPlayer.pauseMusic();
	}
	
	public static boolean isGooglePlayAvailable () {
		return googlePlayAvailable;
	}

	public static void createIABHelper(Activity act, IabHelper.OnIabSetupFinishedListener listener) {
		OpenIabHelper.Options options = new OpenIabHelper.Options.Builder().
				  // search the installer store first, then the best fit
				  setStoreSearchStrategy(2)
				  .addAvailableStoreNames(OpenIabHelper.NAME_GOOGLE)
				  .addPreferredStoreName(OpenIabHelper.NAME_GOOGLE)
				  .addStoreKey(OpenIabHelper.NAME_GOOGLE, GOOGLE_PLAY_KEY)
				  .build();
		// The helper is stored before setup finishes, and the outcome arrives only through the
		// listener. getIABHelper can therefore return a helper whose setup is still pending, or
		// null if this method was never called.
		iabHelper = new OpenIabHelper(act, options);
		iabHelper.startSetup(listener);
	}
	
	public static OpenIabHelper getIABHelper () {
		return iabHelper;
	}

	public static Inventory getInventory() {
		return inventory;
	}
	
	public static void setInventory (Inventory inventory) {
		ActivityHandler.inventory = inventory;
		
		// A fresh list is built in DONATION_SKUS order, so getDonationPrice(i) stays matched with
		// DONATION_SKUS[i].
		donationAmounts = new ArrayList<String>();
		for (int i = 0; i < DONATION_SKUS.length; i++) {
			SkuDetails details = inventory.getSkuDetails(DONATION_SKUS[i]);
			donationAmounts.add(details.getPrice());
		}
	}

	public static String getDonationPrice(int donationIndex) {
		// The index must be 0 to 6; any other value throws IndexOutOfBoundsException.
		return donationAmounts .get(donationIndex);
	}	

}
