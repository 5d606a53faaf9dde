package braredex.gui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import braredex.game.controller.GlobalSettings;
import braredex.gui.DonateActivity;
import braredex.platformSpecific.SettingsStorage;

/**
 * Banner requests, and what follows a finished game: the donation request once the player's test
 * group qualifies, otherwise a full-screen ad on two of every five games. A player who removed ads
 * sees neither.
 */
public class AdHelper {
	private static final String INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	private static InterstitialAd interstitial;
	private static boolean donationRequestPrepared = false;

	private AdHelper() {
	}

	public static AdRequest getAdRequest(Context context) {
		return new AdRequest.Builder().build();
	}

	public static void loadInterstitial(Activity activity) {
		if (!GlobalSettings.getInstance().isAdRemovalActive()) {
			interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);
			interstitial.loadAd(getAdRequest(activity));
		}
	}

	/**
	 * The request is shown after the next finished game, and only to a player who has not seen it.
	 */
	public static void prepareDonationRequest() {
		donationRequestPrepared = !GlobalSettings.getInstance().isDonationRequestSeen();
	}

	public static void showInterstitialAdOrDonationRequest(Activity activity) {
		if (donationRequestPrepared) {
			donationRequestPrepared = false;
			GlobalSettings.getInstance().setDonationRequestSeen(true);
			SettingsStorage.storeDonationScreenData();
			Intent intent = new Intent(activity, DonateActivity.class);
			intent.putExtra("fromMenu", false);
			activity.startActivity(intent);
		} else if (SettingsStorage.showFullAd() && interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
		SettingsStorage.incAdCycle();
	}
}
