/*
 * Runs the app's main menu screen and ties it to the Google Play games account, cloud-saved scores
 * and in-app purchases. onStart resets the menu state and shows the main fragment, and the
 * switchTo methods swap fragments inside one container, picking slide animations from the menu
 * type that was shown before. Sign-in callbacks set accountName, reload the stored settings for
 * that account, and either load the score from a snapshot (falling back to app state) or upload
 * the local score. Both loads finish by recording the account on Score and refreshing the new-game
 * fragment. The billing callbacks read the inventory to decide whether ads are removed and refresh
 * the main fragment's label.
 */
package braredex.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.GameMode;
import braredex.gui.util.LocaleUtils;
import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;
import braredex.record.RecordManager;
import braredex.score.AchievementManager;
import braredex.score.Score;
import braredex.util.BugHandleMetadata;
import braredex.util.BugHandleTurnReporter;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

public class MainMenuActivity extends BaseGameActivity
        implements IabHelper.OnIabSetupFinishedListener,  IabHelper.QueryInventoryFinishedListener
{
    /** Kinds of menu fragment that can be shown. */
    private enum MenuType { NONE, MAIN, GAME_MODE, GAME_SETUP, GAME_SETUP_TABLET };

	/**
	 * Assigned only in onCreate when Google Play is available; otherwise these three stay null.
	 */
	private Button googleSignOut;
	private View googleSignIn;
	private TextView googleAccountLabel;

    /** String denoting Google Play account name, or "" if user has not signed in. */
	private String accountName = "";

    /** Currently displayed menu fragment. */
	private MenuType menuShown = MenuType.NONE;

    /** Name used for saving game on Google Play. */
    public static final String SCORE_SAVE_NAME = "score_save";

    /** Selected game mode if one has been selected, null otherwise. */
    private static GameMode selectedMode = null;

	public MainMenuActivity()
	{
		super(15);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Log.d("braredex menu", "created");

        ActivityHandler.init(this);
        setContentView(R.layout.menu);

        RecordManager.setRecordView(new BugHandleTurnReporter());
        
        SettingsStorage.initialize(this);
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Determine if we can use true color
        PixelFormat pf = new PixelFormat();
        // A display reporting 4 bytes per pixel (such as RGBA_8888) counts as true color, and so
        // does 3 bytes without alpha (RGB_888). A 2-byte format such as RGB_565 does not.
        final int pfId = getWindowManager().getDefaultDisplay().getPixelFormat();
        PixelFormat.getPixelFormatInfo(pfId, pf);
        GlobalSettings.getInstance().setTrueColorEnabled(pf.bytesPerPixel == 4 ||
                (pf.bytesPerPixel == 3 && !PixelFormat.formatHasAlpha(pfId)));

        // Converts 48 dp to pixels. At density 2.0 this gives 96 px, the height the account button
        // and label fonts are sized against.
        int btnHeight = java.lang.Math.round(48.0f * getResources().getDisplayMetrics().density);

        // The japan flag picks the help screen here and shrinks the link button's text further
        // down.
        boolean japan = LocaleUtils.IsCurrentLang("jpn");
        setupToolbarButton(R.id.helpButton, japan ? "braredex.gui.HelpActivity" : "braredex.gui.HelpMenuActivity");
        setupToolbarButton(R.id.settingsButton, "braredex.gui.SettingsActivity");
        setupToolbarButton(R.id.infoButton, "braredex.gui.InfoActivity");

        //Google Play button
        if(ActivityHandler.isGooglePlayAvailable())
        {
            // Auto-connect is stored as true by onSignInSucceeded and as false by onUserSignOut,
            // so a user who signed out is not reconnected automatically on the next launch.
            getGameHelper().setConnectOnStart(SettingsStorage.getAutoConnect());
            googleSignIn = findViewById(R.id.sign_in_button);
            googleSignOut = (Button) findViewById(R.id.sign_out_button);

            googleSignIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    beginUserInitiatedSignIn();
                }
            });

            googleSignOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    signOut();
                    // Resets the sign-in and sign-out buttons, the label, the settings and the
                    // score account to the signed-out state.
                    onUserSignOut();
                }
            });

            googleAccountLabel = (TextView) findViewById(R.id.userAccount);

            FontAndColorManager.prepareComponentFont(googleSignOut, btnHeight, 0.8f, true);
            FontAndColorManager.prepareComponentFont(googleAccountLabel, btnHeight, 0.8f, true);
        }
        else
        {
            // On this path googleSignIn, googleSignOut and googleAccountLabel stay null. Only the
            // listeners from the other branch call onUserSignOut.
            getGameHelper().setConnectOnStart(false);
            findViewById(R.id.googleAccountBar).setVisibility(View.GONE);
        }

        //Facebook button
        Button facebookButton = (Button)findViewById(R.id.fb_button);
        // The click handler below opens the page in whatever app handles ACTION_VIEW and logs an
        // analytics event.
        facebookButton.setTypeface(FontAndColorManager.getDecoratedFont());

        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://social.example/pages/app-page"));
                startActivity(intent);
                FlurryAgent.logEvent("Facebook_click");
            }
        });

        //Lower font size for japan
        if(japan)
        {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = getResources().getDisplayMetrics().density;
            // Converts the screen width to dp. For example, 480 px at density 1.5 is 320 dp, which
            // is below 360, so the text drops to 11 dip; 720 px at density 2.0 is exactly 360 dp
            // and keeps its size.
            float dpWidth  = outMetrics.widthPixels / density;

            if(dpWidth < 360)
                facebookButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        // The billing helper reports back to onIabSetupFinished and then to
        // onQueryInventoryFinished on this activity.
        if(ActivityHandler.isGooglePlayAvailable())
            ActivityHandler.createIABHelper(this, this);
    }
    
	/**
	 * Forward navigation: the arguments are the enter, exit, pop-enter and pop-exit animations.
	 */
	private void animTransactionIn(FragmentTransaction transaction)
	{
        transaction.setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_away_left,
                R.anim.slide_in_right, R.anim.slide_away_right
        );
	}

	/**
	 * Backward navigation, with the left and right animations swapped relative to
	 * animTransactionIn.
	 */
	private void animTransactionOut(FragmentTransaction transaction)
	{
		transaction.setCustomAnimations(
				R.anim.slide_in_right, R.anim.slide_away_right,
                R.anim.slide_in_left, R.anim.slide_away_left

		);
	}
	
	public void switchToMainMenu()
	{
        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();

        // The first show after onStart has menuShown NONE, so the main menu appears without a
        // slide.
        if(menuShown != MenuType.NONE)
            animTransactionOut(transaction);

		transaction.replace(R.id.fragment_container, new MainMenuFragment());
		transaction.commit();
        MenuBackground.applyMain(getWindow(), true);
        menuShown = MenuType.MAIN;
        // Has to run after menuShown is set to MAIN, because refreshContinueButton returns early
        // for any other menu type.
        refreshContinueButton();
	}
	
	public void switchToModeSelect()
	{
        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();

        // Coming from MAIN slides forward and coming back from GAME_SETUP slides backward. Any
        // other previous state swaps the fragment without animation.
        if(menuShown == MenuType.MAIN)
            animTransactionIn(transaction);
        else if(menuShown == MenuType.GAME_SETUP)
            animTransactionOut(transaction);

        transaction.replace(R.id.fragment_container, new GameModeFragment());
        // Clearing the mode means that choosing the same mode again still opens the setup
        // fragment.
        selectedMode = null;
        transaction.commit();

        MenuBackground.apply(getWindow(), true);
        menuShown = MenuType.GAME_MODE;
	}

    /**
     * Switches to fragment allowing user to adjust game settings, for particular mode.
     **/
    public void switchToGameSetup(GameMode mode)
    {
        // Choosing the mode that is already selected does nothing, so a repeated tap does not
        // stack another transaction. After switchToModeSelect, selectedMode is null, so any mode
        // passes this check.
        if  (mode != selectedMode)
        {
            // begin transaction
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // animation
            this.animTransactionIn(transaction);

            // replace fragment with one appropriate for settings of particular mode
            transaction.replace(R.id.fragment_container, new NewGameFragment(mode));

            // save selected mode handle
            selectedMode = mode;

            // store selection
            SettingsStorage.storePreferedMode(mode);

            // commit transaction
            transaction.commit();

            menuShown = MenuType.GAME_SETUP;

            MenuBackground.apply(getWindow(), true);
        }
    }

	/**
	 * Always starts a regular game, because the tutorial extra is false.
	 */
	public void switchToGameWindow()
    {
        SoundPlayer.playSound("click");
        Intent intent = new Intent();
    	intent.putExtra("tutorial", false);
        intent.setClass(this, GameActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //Collect metadata for bug handling
        BugHandleMetadata.put("Language", Locale.getDefault().getDisplayLanguage());
        BugHandleMetadata.put("True color",
                GlobalSettings.getInstance().isTrueColorEnabled() ? "YES" : "NO");

    }

    private void setupToolbarButton(int resId, final String activityName)
    {
        Button button = (Button)findViewById(resId);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                SoundPlayer.playSound("click");
                Intent intent = new Intent();
                // activityName must be a fully qualified class name inside the braredex.gui
                // package.
                intent.setClassName("braredex.gui", activityName);
                startActivity(intent);
            }
        });
    }

    /** Return true if game is runing behind fragment, false otherwise. **/
    public boolean isGameInProgress()
    {
        // A null instance means no regular game exists. Otherwise any state other than NOT_RUNNIG
        // counts as in progress.
        GameControl gc = GameControl.getNonTutorialInstance();
        return gc != null && gc.getGameState() != GameState.NOT_RUNNIG;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHandler.onStart(this);
        MenuBackground.applyMain(getWindow());
        // Forces switchToMainMenu to take its no-animation path and rebuilds the menu from the
        // main fragment each time the activity becomes visible.
        menuShown = MenuType.NONE;
        FlurryAgent.logEvent("Main_menu", true);
		this.switchToMainMenu();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityHandler.onStop(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// MAIN and NONE fall through to the default handling, so pressing back on the main
        	// menu behaves like the base activity.
        	switch(menuShown)
        	{
        	case GAME_MODE:
        	case GAME_SETUP_TABLET:
        		switchToMainMenu();
        		return true;
        	case GAME_SETUP:
        		switchToModeSelect();
        		return true;
        	}
        }

        return super.onKeyDown(keyCode, event);
    }

    /** True if better suited for tablet, false otherwise. */
    public boolean isTabletMode() { return false; }

    /**
     * Passes an empty account to the settings, to Score and to AchievementManager, so scores and
     * settings are no longer tied to the previous player.
     */
    private void onUserSignOut()
    {
		findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_out_button).setVisibility(View.GONE);
		googleAccountLabel.setText(R.string.not_signed_in);

        accountName = "";
        SettingsStorage.loadGameSettings(accountName);

        // Stops the next onCreate from connecting on start.
        SettingsStorage.setAutoConnect(false);

        refreshContinueButton();
        refreshNewGameFragment();

        Score.setAccountId("");

        AchievementManager.init(null, getResources(), "");
    }

    /**
     * Reloads settings into the visible NewGameFragment so that it reflects the current account's
     * stored settings. It acts only when a mode is selected and the container holds exactly
     * NewGameFragment (subclasses fail the getClass check).
     */
    private void refreshNewGameFragment()
    {
        if(selectedMode == null)
            return;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null && fragment.getClass() == NewGameFragment.class)
        {
            ((NewGameFragment)fragment).refreshSettings();
            ((NewGameFragment)fragment).refreshViews();
        }
    }

    @Override
    public void onSignInFailed()
    {
    	findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
    	findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        Log.d("braredex", "SIGN IN FAILED");

        // Mirrors the sign-out reset, but leaves auto-connect unchanged and does not touch the
        // account label.
        accountName = "";
        SettingsStorage.loadGameSettings(accountName);

        Score.setAccountId(accountName);
        refreshContinueButton();

        refreshNewGameFragment();

        AchievementManager.init(null, null, accountName);
    }

    @Override
    public void onSignInSucceeded()
    {
    	findViewById(R.id.sign_in_button).setVisibility(View.GONE);

        TextView signOutBtn = (TextView) findViewById(R.id.sign_out_button);
    	signOutBtn.setVisibility(View.VISIBLE);
        signOutBtn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        Log.d("braredex", "SIGN IN SUCCEEDED");
        String displayName = Games.Players.getCurrentPlayer(getApiClient()).getDisplayName();

        googleAccountLabel.setText(displayName);
        Crittercism.setUsername(displayName);
        // The account name, not the display name, is the key for stored settings and for Score's
        // account.
        accountName = Plus.AccountApi.getAccountName(getApiClient());

        SettingsStorage.loadGameSettings( accountName );
        SettingsStorage.setAutoConnect(true);

        refreshContinueButton();
        refreshNewGameFragment();

        // When Score already belongs to this account, the local score is pushed to the cloud. When
        // it differs, for example on the first sign-in or a switch of account, the cloud copy is
        // loaded first.
        if (!accountName.equals(Score.getAccountId()))
        {
	        // Passing true creates the snapshot if it does not exist yet, so a new player gets an
	        // empty snapshot and takes the short-data path below.
	        Games.Snapshots.open(this.GetApiClient(), MainMenuActivity.SCORE_SAVE_NAME, true)
	        .setResultCallback(
	        		new ResultCallback<Snapshots.OpenSnapshotResult>()
	                {
	                    @Override
	                    public void onResult(Snapshots.OpenSnapshotResult result)
	                    {
	
	                    		if (result.getStatus().isSuccess())
	                    		{
	                    			Snapshot snapshot = result.getSnapshot();
	                    			try
	                    			{
	                    				byte[] saveGameData = snapshot.getSnapshotContents().readFully();
	                    				// Data shorter than 6 bytes is treated as having no saved
	                    				// score, and the old app-state slot is tried instead.
	                    				if (saveGameData.length < 6)
	                    				{
	                    					Log.d("braredex", "Loaded data are empty.");
	                    					MainMenuActivity.this.tryToLoadFromAppstate();
	                    				}
	                    				else
	                    					Score.loadFromByteArray(saveGameData);
	                    			}
	                    			catch(IOException e)
	                    			{
	                    				Log.e("braredex", "Error while reading Snapshot.", e);
	                    				MainMenuActivity.this.tryToLoadFromAppstate();
	                    			}
	                    			// Only read here, so it is closed unchanged; uploads open it again.
	                    			Games.Snapshots.discardAndClose(MainMenuActivity.this.GetApiClient(), snapshot);
	                    		}
	                    		
	                    		else
	                    		{
	                    			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
	                    			{
	                    				// Conflict resolution is left to Score, which receives the
	                    				// API client and resources.
	                    				Score.processSnapshotConflict(result, MainMenuActivity.this.GetApiClient(), MainMenuActivity.this.getResources());
	                    			}
	                    			else
	                    			{
	                    				Log.e("braredex", "Error while loading: " + 
	                    						result.getStatus().getStatusCode());
	                    				MainMenuActivity.this.tryToLoadFromAppstate();
	                    			}
	                    		}

                            // Runs on every outcome of the callback. Because of this, the next
                            // sign-in with the same account takes the upload branch. When
                            // tryToLoadFromAppstate was called, its own callback sets the account
                            // again after its load finishes.
                            Score.setAccountId(MainMenuActivity.this.accountName);
                            MainMenuActivity.this.refreshNewGameFragment();

	                    }
	                });
        }
        else
        {
        	uploadPlayersScore();
        }
        
        // Runs right after the snapshot open is requested, without waiting for the callback, so
        // achievements are checked against whatever Score holds at that moment.
        AchievementManager.init(this.getApiClient(), getResources(), accountName);
        AchievementManager.resolveUnresolvedAchievements();
        AchievementManager.checkForScoreAchievements();
    }

    public boolean isSignedIn()
    {
    	return super.isSignedIn();
    }

    public GoogleApiClient GetApiClient()
    {
    	return super.getApiClient();
    }

    public String getAccountName()
    {
        return accountName;
    }

    /**
     * Acts only while the main menu is shown and the container holds exactly MainMenuFragment;
     * otherwise the call is a no-op.
     */
    private void refreshContinueButton()
    {
        if(menuShown != MenuType.MAIN)
            return;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if(fragment != null && fragment.getClass() == MainMenuFragment.class)
            ((MainMenuFragment)fragment).refreshContinueButton();
    }

    /**
     * Follows the same guard as refreshContinueButton and is called once the purchase inventory
     * has set the ad-removal flag.
     */
    private void refreshAdRemovalButton()
    {
        if(menuShown != MenuType.MAIN)
            return;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if(fragment != null && fragment.getClass() == MainMenuFragment.class)
            ((MainMenuFragment)fragment).refreshAdRemovalLabel();
    }
	
	public void uploadPlayersScore()
	{
		
		GoogleApiClient client = this.GetApiClient();
		
		// Without a connected client there is nothing to upload to, so both the leaderboards and
		// the snapshot are skipped.
		if(client == null || ! client.isConnected())
			return;
	
		Score.uploadToLeaderboards(client, getResources());

		// Opens the same snapshot that onSignInSucceeded reads, and replaces its contents with the
		// local score.
		Games.Snapshots.open(client, SCORE_SAVE_NAME, true)
		        .setResultCallback(
		                new ResultCallback<Snapshots.OpenSnapshotResult>()
		                {
		                    @Override
		                    public void onResult(Snapshots.OpenSnapshotResult result)
		                    {
		
		                        if (!result.getStatus().isSuccess())
		                        	return;
		
								// The connection is checked again because it may have dropped
								// while the open request was pending.
								GoogleApiClient client = MainMenuActivity.this.GetApiClient();
								
								if(client == null || ! client.isConnected())
									return;


		                        Snapshot snapshot = result.getSnapshot();
		                        
		                        // Writes the full serialized score, which Score.loadFromByteArray
		                        // reads back on a later sign-in.
		                        snapshot.getSnapshotContents().writeBytes(Score.toByteArray());
		
		
		                        // Save the snapshot
		                        Games.Snapshots.commitAndClose(client, snapshot,
		                                SnapshotMetadataChange.EMPTY_CHANGE);
		                    }});
	}



    @Override
    public void onIabSetupFinished(IabResult result)
    {
        if (!result.isSuccess())
        {
            Log.e("Braredex IAB", "Problem setting up in-app billing: " + result);
        }
        else
        {
            // The query asks about the ad-removal item and every donation item, since any one of
            // them removes ads.
            List<String> skus = new ArrayList<String>();
            skus.add("remove_ads");

            //Also add donation SKUs
            skus.addAll(Arrays.asList(ActivityHandler.DONATION_SKUS));

            Log.d("Braredex IAB", "Setup successful. Querying inventory.");
            // Passing true also requests item details. The result arrives in
            // onQueryInventoryFinished.
            ActivityHandler.getIABHelper().queryInventoryAsync(true, skus, this);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        if (!result.isFailure())
        {
            Log.d("Braredex IAB", "Query inventory was successful.");
            ActivityHandler.setInventory(inventory);

            // First sets the flag from the ad-removal purchase alone. The loop below can then only
            // switch it to true, on the first donation found.
            GlobalSettings.getInstance().setAdsRemoved(
                    inventory.hasPurchase("remove_ads"));

            for(int i = 0; i < ActivityHandler.DONATION_SKUS.length; i++)
                if (inventory.hasPurchase(ActivityHandler.DONATION_SKUS[i]))
                {
                    GlobalSettings.getInstance().setAdsRemoved(true);
                    break;
                }

            // Updates the main fragment's label only if the main menu is showing.
            refreshAdRemovalButton();
        }
        else
        {
            Log.e("Braredex IAB", "Failed to query inventory: " + result);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base activity gets the result first for sign-in handling, then the billing helper
        // gets its chance at purchase results.
        super.onActivityResult(requestCode, resultCode, data);
        ActivityHandler.getIABHelper().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads score data from app-state slot 0 when the snapshot is empty, unreadable or failed to
     * open. Whatever was loaded is then uploaded into the snapshot.
     */
    private void tryToLoadFromAppstate()
    {
        int stateKey = 0;
        PendingResult<AppStateManager.StateResult> result =
                AppStateManager.load(this.getApiClient(), stateKey);
        result.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult stateResult) {
                AppStateManager.StateLoadedResult loadedResult = stateResult.getLoadedResult();
                AppStateManager.StateConflictResult conflictResult = stateResult.getConflictResult();
                // Plain loaded data wins. On a conflict the local copy is loaded first and the
                // server copy replaces it only if Score judges it better. With neither, the score
                // is reset.
                if (loadedResult != null && loadedResult.getLocalData() != null)
                {
                    Score.loadFromByteArray(loadedResult.getLocalData());
                    Log.d("braredex", "Load from appstate succesful!");
                }
                else
                {
                    if(conflictResult != null && conflictResult.getLocalData() != null
                            && conflictResult.getServerData() != null)
                    {
                        Score.loadFromByteArray(conflictResult.getLocalData());
                        Score.loadFromByteArrayIfBetter(conflictResult.getServerData());
                    }
                    else
                        Score.reset();
                }
                Score.setAccountId(MainMenuActivity.this.accountName);
                MainMenuActivity.this.refreshNewGameFragment();
                // Writes the recovered score to the leaderboards and the snapshot, so a later
                // sign-in reads it from the snapshot.
                uploadPlayersScore();
            }
        });
    }
}
