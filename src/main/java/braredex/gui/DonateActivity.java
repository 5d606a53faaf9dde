/*
 * Shows a donation screen where the prev and next buttons move an index through
 * ActivityHandler.DONATION_SKUS, the price for that index is displayed, and the donate button
 * starts an in-app purchase of the chosen SKU. The activity is its own purchase-finished listener,
 * and onActivityResult hands billing results to the shared IAB helper so the flow can report back
 * here. A successful purchase of any listed SKU marks ads as removed and closes the screen.
 * Leaving through the close button or the back key logs an analytics event whose name and
 * parameters depend on fromMenu.
 */
package braredex.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import braredex.game.controller.GlobalSettings;
import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SoundPlayer;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Donation screen with in-app billing.
 */
public class DonateActivity extends Activity implements IabHelper.OnIabPurchaseFinishedListener {
	
	/**
	 * Index into DONATION_SKUS, kept within 0 to length minus 1 by the prev and next handlers; the
	 * screen opens on index 2, the third SKU.
	 */
	private int selectedAmount = 2;
	private TextView amountText;
	private Button next, prev; // increase, decrease amount
	//opened from the menu?
	boolean fromMenu = true;
    
    @Override
    public void onCreate(final Bundle icicle) {
    	super.onCreate(icicle);
		// A missing extra counts as opened from the menu; the flag only changes which event names
		// reportToFlurry sends.
		fromMenu = getIntent().getBooleanExtra("fromMenu", true);
        setContentView(R.layout.donate_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHandler.init(this);
        
		MenuBackground.apply(getWindow());
		
		final Button donateButton = (Button) findViewById(R.id.donateBtn);
		final Button closeButton = (Button) findViewById(R.id.backBtn);
		prev = (Button) findViewById(R.id.prevButton);
		next = (Button) findViewById(R.id.nextButton);
		final TextView introText = (TextView) findViewById(R.id.introText), 
					rmAds = (TextView) findViewById(R.id.rmAdsText);
		amountText = (TextView) findViewById(R.id.amountText);
		
		introText.setTypeface(FontAndColorManager.getStandartFont(), Typeface.NORMAL);
		rmAds.setTypeface(FontAndColorManager.getStandartFont(), Typeface.NORMAL);
		
		int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		
		// The donate button text is sized for one and a half button heights with integer math, so
		// a height of 40 gives 60.
		FontAndColorManager.prepareComponentFont(donateButton, btnHeight * 3 / 2);
		FontAndColorManager.prepareComponentFont(closeButton, btnHeight);
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing -1 logs the close event before the activity finishes.
				reportToFlurry(-1);
				finish();
			}
		});
		
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index only moves, and the click sound only plays, while a higher SKU exists;
				// the prev handler below mirrors this at zero.
				if (selectedAmount < ActivityHandler.DONATION_SKUS.length - 1) {
					SoundPlayer.playSound("click");
					++selectedAmount;
					updateAmountText();
				}
			}
		});
		
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedAmount > 0) {
					SoundPlayer.playSound("click");
					--selectedAmount;
					updateAmountText();
				}
			}
		});

		final DonateActivity activity = this;
		
		// Request code 0 and this activity as listener; the result reaches onIabPurchaseFinished
		// only after onActivityResult passes it to the helper.
		donateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch the purchase UI flow.
				ActivityHandler.getIABHelper().launchPurchaseFlow(activity, ActivityHandler.DONATION_SKUS[selectedAmount], 0, activity, "");
			}
		});

		// Sets the price text and arrow visibility for the starting index before any click.
		updateAmountText();
    }

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHandler.onStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the helper never sees the purchase result and the finished
		// callback never fires.
		ActivityHandler.getIABHelper().handleActivityResult(requestCode, resultCode, data); 
	}
    
	/**
	 * Hides prev at index 0 and next at the last index, so with five SKUs index 4 shows only prev.
	 */
	private void updateAmountText() {
		amountText.setText(ActivityHandler.getDonationPrice(selectedAmount));
		prev.setVisibility(selectedAmount > 0 ? View.VISIBLE : View.INVISIBLE);
		next.setVisibility(selectedAmount >= ActivityHandler.DONATION_SKUS.length - 1 ? View.INVISIBLE
						: View.VISIBLE);
	}
	
	/**
	 * Report events to Flurry Analytics.
	 * Arg: the donation index or -1 for "close".
	 */
	public void reportToFlurry(int donation) {
		// With -1 from the menu only testGroup is sent as DONATION_MENU_CLOSED; with -1 from
		// elsewhere action is "close"; otherwise action is the SKU at that index. Menu events go
		// to DONATION_MENU with testGroup, others to DONATION_ plus the group name.
		Map<String, String> params = new HashMap<String, String>();
		String testGroup = GlobalSettings.getInstance().getDonateTestingGroup()
				.toString();

		if (donation < 0) {
			if (fromMenu) {
				params.put("testGroup", testGroup);
				FlurryAgent.logEvent("DONATION_MENU_CLOSED", params);
				return;
			} else {
				params.put("action", "close");
			}
		} else {
			params.put("action", ActivityHandler.DONATION_SKUS[donation]);
		}

		if (fromMenu) {
			params.put("testGroup", testGroup);
			FlurryAgent.logEvent("DONATION_MENU", params);
		} else {
			FlurryAgent.logEvent("DONATION_" + testGroup, params);
		}
	}
	
	/* ========================= in-app billing ========================= */
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase prchs) {
		// On failure the error is logged and the screen stays open so another amount can be tried.
		if (result.isFailure()) {
			Log.e("Braredex IAB", "Error purchasing: " + result);
			return;
		}
		Log.d("Braredex IAB", "Purchase successful.");
		
		// Only a SKU found in DONATION_SKUS removes ads and closes the screen; any other SKU
		// leaves it open.
		for (int i=0; i < ActivityHandler.DONATION_SKUS.length; i++)
			if (prchs.getSku().equals(ActivityHandler.DONATION_SKUS[i])) {
				Log.d("Braredex IAB", "Purchased: " + prchs.getSku());
				GlobalSettings.getInstance().setAdsRemoved(true);
				finish(); //return to menu
				break;
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is logged as a close but still goes to the default handling, which ends the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//analytics reporting
			reportToFlurry(-1);
		}
		return super.onKeyDown(keyCode, event);
	}
}
