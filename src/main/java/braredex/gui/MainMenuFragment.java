/*
 * Builds and wires the main menu screen: each button plays a click sound, then hands off to the
 * hosting MainMenuActivity (switching windows, opening mode selection) or starts another activity
 * for the tutorial, the donation screen, or the Google Play Games achievements and leaderboards.
 * Buttons that depend on Google Play are hidden when it is unavailable. onCreateView must run
 * before onStart and the public refresh methods, because they read the fields it fills in.
 * Starting a new game over an unfinished one goes through a confirmation dialog; for a ranked game
 * it charges and uploads a loss penalty before the stored game is cleared.
 */
package braredex.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.GameMode;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;
import braredex.score.Score;

public class MainMenuFragment extends Fragment { 
	/**
	 * These are kept as fields because the refresh methods update them after the view is built;
	 * they stay null until onCreateView has run.
	 */
	Button continueButton;
	Button newGameButton;
	Button supportUsButton;
	TextView adsRemovedLabel;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_menu, container, false);
		// In tablet mode the title image is set to GONE rather than INVISIBLE, so it takes up no
		// space in the layout.
		if(getParent().isTabletMode())
			v.findViewById(R.id.titleImg).setVisibility(View.GONE);
		
		// The height is computed once and reused for every button, so all of them get the same
		// font sizing.
		final int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		
		continueButton = (Button)v.findViewById(R.id.continueButton);
		FontAndColorManager.prepareComponentFont(continueButton, btnHeight);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundPlayer.playSound("click");
				getParent().switchToGameWindow();
			}
		});
		
		newGameButton = (Button)v.findViewById(R.id.newGameButton);
		FontAndColorManager.prepareComponentFont(newGameButton, btnHeight);
		newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundPlayer.playSound("click");
				
				// With a game in progress the player must confirm first, because starting over
				// discards that game; otherwise mode selection opens straight away.
				if (getParent().isGameInProgress()) {
			        askBeforeStartingGame();
				}
				else {
					getParent().switchToModeSelect();
				}
			}
		});
        
		
		Button achieveButton = (Button)v.findViewById(R.id.achievementsButton);
		// Without Google Play the button is hidden and no listener is attached.
		if (ActivityHandler.isGooglePlayAvailable()) {
			FontAndColorManager.prepareComponentFont(achieveButton, btnHeight);
			achieveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundPlayer.playSound("click");
					GoogleApiClient apiClient = getParent().GetApiClient();
				    
					// The client may be null or not yet connected; in either case a sign-in hint
					// is shown instead of the Play Games screen. Request code 1 is also used by
					// the leaderboards button below.
					if (apiClient != null && apiClient.isConnected()) {
				          startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1);
					} else {
						AlertDialog.Builder msgDialog = new AlertDialog.Builder(new ContextThemeWrapper(getParent(), R.style.dialogTheme));
						msgDialog.setMessage(R.string.sign_in_to_enable_achievements);
						msgDialog.setNeutralButton(R.string.ok, null);
						msgDialog.show();
					}
				}
			});
		}
		else
			achieveButton.setVisibility(View.GONE);
		
		Button leaderboardsButton = (Button)v.findViewById(R.id.leaderboardsButton);
		if (ActivityHandler.isGooglePlayAvailable()) {
			FontAndColorManager.prepareComponentFont(leaderboardsButton, btnHeight);
			leaderboardsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundPlayer.playSound("click");
				    GoogleApiClient apiClient = getParent().GetApiClient();
				    if (apiClient != null && apiClient.isConnected()) {
				          startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(apiClient), 1);
					} else {
						AlertDialog.Builder msgDialog = new AlertDialog.Builder(new ContextThemeWrapper(getParent(), R.style.dialogTheme));
						msgDialog.setMessage(R.string.sign_in_to_enable_leaderboards);
						msgDialog.setNeutralButton(R.string.ok, null);
						msgDialog.show();
					}
				}
			});
		}
		else
			leaderboardsButton.setVisibility(View.GONE);
		
		Button howToPlayButton = (Button)v.findViewById(R.id.howToPlayButton);
		FontAndColorManager.prepareComponentFont(howToPlayButton, btnHeight);
		howToPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundPlayer.playSound("click");
		        Intent intent = new Intent();
		        // Unlike Continue, which switches the parent's window, this launches GameActivity
		        // as a separate activity with the "tutorial" extra set.
		        intent.putExtra("tutorial", true);
		        intent.setClass(getParent(), GameActivity.class);
		        startActivity(intent);
			}
		});
		
		supportUsButton = (Button)v.findViewById(R.id.removeAdsButton);
		adsRemovedLabel = (TextView)v.findViewById(R.id.adsRemovedLabel);
		
		// The ads-removed label is only styled here. Its visibility is set by
		// refreshAdRemovalLabel on every onStart.
		if (ActivityHandler.isGooglePlayAvailable()) {
			FontAndColorManager.prepareComponentFont(supportUsButton, btnHeight);
			adsRemovedLabel.setTypeface(FontAndColorManager.getStandartFont());
			
			supportUsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        Intent intent = new Intent();
			        intent.setClass(getParent(), DonateActivity.class);
			        intent.putExtra("fromMenu", true);
			        startActivity(intent);
				}
			});
		}
		else {
			supportUsButton.setVisibility(View.GONE);
		}
		
		return v;
	}

	public void refreshContinueButton() {
		if (getParent().isGameInProgress()) {
			continueButton.setVisibility(View.VISIBLE);
		}
		else {
			continueButton.setVisibility(View.GONE);
		}
	}
	
	private void askBeforeStartingGame(){
	    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            // Only the positive button acts. Choosing "no" closes the dialog and leaves the
	            // current game intact.
	            if (which == DialogInterface.BUTTON_POSITIVE) {
	            	//pokud byla hra rankova a nebyla dohrana, tak zapocitej porazku (jinak se hra neznameho panacka zapocita jako vyhra)
	            	GameControl gc = GameControl.getInstance();
	            	if (gc.isRanked()) {
	            		GameMode otherMode = GameControl.getInstance().getMode();
						// The penalty is the score difference for a LOSS, computed from the
						// player's score, the AI opponent's score for this mode, and the board
						// size. It is added to the stored player score and then uploaded.
						int penalty = Score.getScoreDiff(Score.getPlayersScore(otherMode), Score.getAIScore(otherMode, gc.getAIplayer()), Score.Result.LOSS, otherMode, gc.getBoardSize());
						Score.setPlayersScore(otherMode, Score.getPlayersScore(otherMode) + penalty);
						getParent().uploadPlayersScore();
	            	}
	            	// Order matters: the stored game is cleared under GameControl's account name
	            	// before GameControl.clear() resets the instance.
	            	SettingsStorage.clearStoredGame(gc.getAccountName());
	            	GameControl.clear();
					getParent().switchToModeSelect();
	            } 
			}
		};
		
		GameControl gc = GameControl.getInstance();
		String message;
		if (gc.isRanked()) {
			message = getString(R.string.confirm_new_game_ranked);
			// The same penalty is computed here so the dialog can show it. The "#" placeholder is
			// replaced by the number in a red font tag, so a penalty of 12 becomes <font
			// color="#FF0000">12</font>, which Html.fromHtml renders below.
			int penalty = Score.getScoreDiff(Score.getPlayersScore(gc.getMode()), Score.getAIScore(gc.getMode(), gc.getAIplayer()), Score.Result.LOSS, gc.getMode(), gc.getBoardSize());
			message = message.replace("#", "<font color=\"#FF0000\">" + String.valueOf(penalty) + "</font>");
		}
		else {
			message = getString(R.string.confirm_new_game);
		}
		
		// Wrapping the activity in dialogTheme styles this dialog the same way as the sign-in
		// hints above.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getParent(), R.style.dialogTheme));
		alertBuilder.setMessage(Html.fromHtml(message))
	    	.setPositiveButton(getString(R.string.yes), dialogListener)
	    	.setNegativeButton(getString(R.string.no), dialogListener);
		alertBuilder.show();
	}
	
	/**
	 * This assumes the hosting activity is a MainMenuActivity; otherwise the cast throws.
	 * getActivity() returns null while the fragment is detached.
	 */
	private MainMenuActivity getParent() {
		return (MainMenuActivity)getActivity();
	}
	
	@Override
    public void onStart() {
		super.onStart();

		// Refreshing on every start keeps Continue and the ads label up to date after returning
		// from GameActivity or DonateActivity.
		this.refreshContinueButton();
		this.refreshAdRemovalLabel();
	}

	/**
	 * The label is visible only while the global ad-removal flag is active. This also applies when
	 * Google Play is unavailable, because the label is looked up outside the Play-only branch of
	 * onCreateView.
	 */
	public void refreshAdRemovalLabel() {
		boolean bought = GlobalSettings.getInstance().isAdRemovalActive();
		this.adsRemovedLabel.setVisibility(bought ? View.VISIBLE : View.GONE);
	}
	
}
