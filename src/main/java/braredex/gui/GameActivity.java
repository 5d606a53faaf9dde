/*
 * Runs one board game session on screen. It wires the overlay buttons to the shared GameControl
 * singleton, and it answers that singleton's input requests by placing buttons at bounds the
 * renderer computes. When the activity is started with the tutorial extra, it also drives the
 * tutorial overlay. onCreate restores or abandons a game from the saved bundle, onStart connects a
 * games-services client for the game's account and opens the score snapshot, and onStop
 * disconnects it. When a game ends, finishGameplay logs results and may queue a donation request;
 * for ranked games it computes a score change on a worker thread before clearing the stored game
 * and finishing.
 */
package braredex.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.game.model.BackupPackage;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.graphics.GameRenderer;
import braredex.graphics.UserInputRequestEvent;
import braredex.graphics.UserInputRequestListener;
import braredex.graphics.UserInputRequestType;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.util.AdHelper;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.EndGameStrings;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.ImageAdapter;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;
import braredex.score.AchievementManager;
import braredex.score.Score;
import braredex.util.BugHandleMetadata;

public class GameActivity extends Activity implements
		UserInputRequestListener {

	/**
	 * Placed and filled by ShowWinnerCaptionThread when the game ends, and hidden again by undo.
	 */
	TextView winnerCaption;
	private Button undoButton;
	private Button okButton;
	private Button confirmRedBtn;
	private Button confirmBlueBtn;

	private View.OnClickListener endGameListener;
	private Button numButton;
	
	private Button helpButton;

	private GameView gameView;

	/**
	 * The most recent request passed to userInputRequested. It is saved by ordinal across
	 * recreation and replayed by initButtons so the matching button reappears. It is cleared when
	 * a pick is confirmed or the end-game button is tapped.
	 */
	private UserInputRequestType lastInputRequest;

	private LinearLayout shareLayout;

	private AdView adView;

	/**
	 * True while the resume overlay is visible. The snapshot callback uses it to rebuild the
	 * overlay once the score for this account has loaded, so the reward labels can then appear.
	 */
	private boolean resumeScreenShown;
	/**
	 * Set before the ranked scoring thread starts. It makes later calls to finishGameplay return
	 * at once, so one result is never scored twice.
	 */
	private boolean scoring;
	private GlobalSettings settings;
	/**
	 * Filled by the open or conflict result in onConnected and stays null until then.
	 * calculateScore writes the updated score bytes into it and commits it.
	 */
	private Snapshot snapshot;
	private Button tutNext;
	private TextView tutText;
	private ImageView tutHand;
	private ImageView tutOverlay;

	/**
	 * Built in onStart only when the game has a non-empty account name, and set back to null in
	 * onStop. Scoring, leaderboard submission and the share button's player name all check that it
	 * is connected.
	 */
	private GoogleApiClient apiClient;

	/**
	 * Passed with the share chooser in startActivityForResult.
	 */
	static final int REQUEST_CODE_SHARE_APP = 613;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHandler.init(this);
		SoundPlayer.setInGame(true);
		SoundPlayer.playNextTrack();
		// The request type is saved by ordinal, so it is read back as an index into values(). If
		// the bundle lacks the key, 0 selects the first declared constant.
		if (savedInstanceState != null) {
			lastInputRequest = UserInputRequestType.values()[savedInstanceState
					.getInt("lastInput", 0)];
		} else {
			lastInputRequest = null;
		}
		// For a tutorial game, the controller is created when none exists, and this activity
		// registers with it so the controller can call updateTutorial and the other tutorial
		// methods.
		boolean tutorial = getIntent().getBooleanExtra("tutorial", false);
		if (tutorial) {
			TutorialController.setInProgress(true);
			if (TutorialController.getInstance() == null) {
				TutorialController.startTutorial();
			}
			TutorialController.getInstance().setGameActivity(this);
		}
		// A missing GameControl means the process was recreated. Without a bundle, or with a
		// backup of zero turns, there is nothing to resume, so the activity finishes before any
		// view is inflated.
		if (GameControl.getInstance() == null) {
			if (savedInstanceState == null) {
				finish();
				return;
			} else {
				BackupPackage backupPackage = (BackupPackage) savedInstanceState
						.getSerializable("gameHistory");
				if (backupPackage == null || backupPackage.getNumTurns() == 0) {
					finish();
					return;
				}
				BugHandleMetadata.put("Game restored", "true");
				GameControl.restore(backupPackage);
				GlobalSettings.restore((GlobalSettings) savedInstanceState
						.getSerializable("settings"));
				// A pending pick confirmation is dropped after a restore, so initButtons does not
				// replay a confirm button for it.
				if (lastInputRequest == UserInputRequestType.CONFIRM_PICK_RED
						|| lastInputRequest == UserInputRequestType.CONFIRM_PICK_BLUE) {
					lastInputRequest = null;
				}
			}
		}
		// Keeps the screen awake during play, routes the volume keys to the music stream and locks
		// the layout to portrait before inflating it.
		getWindow()
				.addFlags(
						android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.game);
		gameView = (GameView) findViewById(R.id.gameView);
		okButton = (Button) findViewById(R.id.okButton);
		confirmRedBtn = (Button) findViewById(R.id.confirmRedBtn);
		confirmBlueBtn = (Button) findViewById(R.id.confirmBlueBtn);
		numButton = (Button) findViewById(R.id.numButton);
		undoButton = (Button) findViewById(R.id.undoButton);
		helpButton = (Button) findViewById(R.id.helpButton);
		winnerCaption = (TextView) findViewById(R.id.winnerCaption);
		winnerCaption.setTypeface(FontAndColorManager.getDecoratedFont(),
				Typeface.BOLD);

		// Only ranked games show the remaining undo count on the undo button's background.
		if (GameControl.getInstance().isRanked()) {
			setupUndoBg();
		}
		settings = GlobalSettings.getInstance();
		// Cell numbers start hidden each time the activity is created, whatever the stored setting
		// was.
		settings.setNumsShown(false);
		numButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During the tutorial, the toggle works only when the controller allows it.
				// Otherwise updateTutorial(true) forces the hand pointer onto the expected target
				// and plays the "wrong" sound.
				if (!TutorialController.isInProgress()
						|| TutorialController.getInstance().showNumsFree()) {
					SoundPlayer.playSound("click");
					setNumsShown(!settings.isNumsShown());
				} else {
					updateTutorial(true);
				}
			}
		});
		undoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tutorial blocks undo until the board has at least 8 turns. For example, a
				// tap at turn 7 only points the hand. Once undo is allowed, the controller is told
				// before the undo runs.
				boolean allowUndo = true;
				if (TutorialController.isInProgress()
						&& GameControl.getInstance().getBoard().getNumTurns() < 8) {
					allowUndo = false;
				}
				if (allowUndo) {
					SoundPlayer.playSound("click");
					if (TutorialController.isInProgress()) {
						TutorialController.getInstance().processUndoTapped();
					}
					undo();
				} else {
					updateTutorial(true);
				}
			}
		});
		// A positive answer spends the hint and hides the help button for good. Ranked games ask
		// through this dialog first, while other games show the hint at once.
		DialogInterface.OnClickListener helpDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					GameControl.getInstance().showHint();
					helpButton.setVisibility(View.GONE);
				}
			}
		};
		final android.app.AlertDialog.Builder helpAlertBuilder = new android.app.AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.dialogTheme));
		helpAlertBuilder.setMessage(R.string.use_hint_ranked)
				.setPositiveButton(getString(R.string.yes), helpDialogListener)
				.setNegativeButton(getString(R.string.no), helpDialogListener);
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help button does anything only while the game is running or it is the
				// human's turn.
				if (GameControl.getInstance().isRunning()
						|| GameControl.getInstance().isHumanTurn()) {
					SoundPlayer.playSound("click");
					if (GameControl.getInstance().isRanked()) {
						helpAlertBuilder.show();
					} else {
						GameControl.getInstance().showHint();
					}
				}
			}
		});
		if (TutorialController.isInProgress()) {
			helpButton.setVisibility(View.GONE);
		}
		// Registers this activity so GameControl delivers its requests to userInputRequested.
		GameControl.getInstance().setUserInputRequestListener(this);
		// Both confirm buttons share this listener. It clears the highlights, confirms the pick,
		// hides both buttons and forgets the pending request so it is not replayed after
		// recreation.
		View.OnClickListener confirmPickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				gameView.getGameRenderer().resetHighlights();
				GameControl.getInstance().confirmPick();
				confirmRedBtn.setVisibility(View.GONE);
				confirmBlueBtn.setVisibility(View.GONE);
				lastInputRequest = null;
				if (TutorialController.isInProgress()) {
					TutorialController.getInstance().processAmbigPickConfirmed();
				}
			}
		};
		confirmRedBtn.setOnClickListener(confirmPickListener);
		confirmBlueBtn.setOnClickListener(confirmPickListener);
		// Set as the OK button's listener only when END_OF_GAME arrives outside the tutorial.
		endGameListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				finishGameplay();
				lastInputRequest = null;
			}
		};

		tutNext = (Button) findViewById(R.id.tutNext);
		tutText = (TextView) findViewById(R.id.tutText);
		tutHand = (ImageView) findViewById(R.id.tutHand);
		tutOverlay = (ImageView) findViewById(R.id.tutOverlay);
		if (tutorial) {
			tutText.setVisibility(View.VISIBLE);
			tutText.setTypeface(FontAndColorManager.getStandartFont());
			tutNext.setTypeface(FontAndColorManager.getStandartFont());

			TutorialController.getInstance().setGameView(gameView);
			// Each tap on Next advances the tutorial one step. updateTutorial may shrink this
			// button to an invisible patch over a board area, and taps there still advance.
			tutNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TutorialController.getInstance().nextStep();
				}
			});
		}

		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		adView = (AdView) findViewById(R.id.ad);
		// The banner stays hidden in the tutorial or when ad removal is active. Otherwise a
		// request is loaded now, then paused and resumed with the activity.
		if (tutorial || GlobalSettings.getInstance().isAdRemovalActive()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.loadAd(AdHelper.getAdRequest(this));
		}
		Log.i("braredex", "Game activity created");
		resumeScreenShown = false;
	}

	/**
	 * After GameControl undoes, the highlights, undo count and board are refreshed. Undo can leave
	 * a finished game, so the caption, OK button and share row are hidden as well.
	 */
	public void undo() {
		GameControl.undo();
		gameView.getGameRenderer().resetHighlights();
		setupUndoBg();
		gameView.forceRedraw();
		winnerCaption.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		shareLayout.setVisibility(View.GONE);
	}

	/**
	 * Stores the flag in the shared settings, swaps the button icon and redraws so the board picks
	 * up the change.
	 */
	public void setNumsShown(boolean on) {
		settings.setNumsShown(on);
		numButton.setBackgroundResource(on ? R.drawable.show_nums_on
				: R.drawable.show_nums_off);
		gameView.forceRedraw();
	}

	public void refreshAd() {
	}

	/**
	 * Maps 4 to 0 undos left onto a background image; at 0 the button is also disabled. Any other
	 * count, or a non-ranked game, leaves the button as it is.
	 */
	private void setupUndoBg() {
		if (GameControl.getInstance().isRanked()) {
			switch (GameControl.getInstance().getUndosLeft()) {
			case 4:
				undoButton.setBackgroundResource(R.drawable.undo_btn_4);
				break;
			case 3:
				undoButton.setBackgroundResource(R.drawable.undo_btn_3);
				break;
			case 2:
				undoButton.setBackgroundResource(R.drawable.undo_btn_2);
				break;
			case 1:
				undoButton.setBackgroundResource(R.drawable.undo_btn_1);
				break;
			case 0:
				undoButton.setBackgroundResource(R.drawable.undo_0);
				undoButton.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * Runs on the worker thread started by finishGameplay. It returns false on timeout, on
	 * interruption or when the client is not connected, and returns true after it has opened the
	 * score summary.
	 */
	private boolean calculateScore() {
		GameControl gc = GameControl.getInstance();
		// wait until the score of the current account is loaded
		int timer = 0;
		// Score's account id is set by the snapshot callback in onConnected. The loop polls every
		// 100 ms and gives up when the total reaches 3000 ms, which is 30 polls.
		while (!Score.getAccountId().equals(gc.getAccountName())) {
			try {
				Thread.sleep(100);
				timer += 100;
				if (timer >= 3000) {// 3 sec error condition
					return false;
				}
			} catch (InterruptedException e) {
				return false;
			}
		}
		// The base change comes from the player's score, the AI's score, the result, the mode and
		// the board size.
		int score = Score.getPlayersScore(gc.getMode());
		int base = Score.getScoreDiff(score,
				Score.getAIScore(gc.getMode(), gc.getAIplayer()),
				gc.getRankedResult(), gc.getMode(), gc.getBoardSize());
		int undosLeft = gc.getUndosLeft();
		// Four undos are the budget, and the first one is free. Each further undo costs 15
		// percent, but only on a positive base. For example, 1 undo left means 3 spent and a
		// modifier of -30.
		int undoSpent = 4 - undosLeft;
		int undoModif = 0;
		if (base > 0 && undoSpent > 1) {
			undoModif = -15 * (undoSpent - 1);
		}
		// A sudden-death win by the human doubles the change. In fortify mode, the absolute point
		// margin multiplies it, and a margin of zero cancels the base.
		boolean suddenDeath = gc.isSuddenDeathVictory() && gc.isHumanWinner();
		int scoreDiff = 1;// score difference multiplier is used in fortify mode only
		if (gc.getMode() == GameMode.FORTIFY) {
			scoreDiff = gc.getPlayerScoreDiff();
			if (scoreDiff == 0) {
				base = 0;
			}
		}
		// Worked example: base 20, modifier -30, sudden death, multiplier 1 gives
		// round(2*70*20*1/100f) = 28. In fortify mode, base 10 with a margin of -3 gives
		// round(100*10*3/100f) = 30.
		int totalChange = Math.round((suddenDeath ? 2 : 1)
				* (100 + undoModif) * base * Math.abs(scoreDiff) / 100f);
		// get previous best
		int prevBest = Score.getBestScore(gc.getMode());
		// The new total is stored locally before any connection check, so it is kept even when
		// this method later returns false.
		Score.setPlayersScore(gc.getMode(), score + totalChange);
		// For the test group with a threshold of 150, a total of 150 or more queues the donation
		// request.
		if (GlobalSettings.getInstance().getDonateTestingGroup() == GlobalSettings.DonateTestingGroup.RANKED_150) {
			if (score + totalChange >= 150) {
				AdHelper.prepareDonationRequest();
			}
		}
		// Carries each part of the calculation, with the result as an enum ordinal, so
		// ScoreSummaryActivity can show the breakdown.
		Intent intent = new Intent();
		intent.putExtra("score", score);
		intent.putExtra("base", base);
		intent.putExtra("undoSpent", undoSpent);
		intent.putExtra("undoModif", undoModif);
		intent.putExtra("suddenDeath", suddenDeath);
		intent.putExtra("totalChange", totalChange);
		intent.putExtra("result", gc.getRankedResult().ordinal());
		intent.putExtra("fortMode", gc.getMode() == GameMode.FORTIFY);
		intent.putExtra("fortDiff", scoreDiff);
		intent.putExtra("prevBest", prevBest);
		intent.setClass(this, ScoreSummaryActivity.class);
		// Only with a connected client: the stored total goes to the mode's leaderboard, all score
		// bytes replace the snapshot contents and are committed, and the summary starts.
		if (apiClient != null && apiClient.isConnected()) {
			Games.Leaderboards.submitScore(apiClient,
					Score.getLeaderboardId(gc.getMode(), getResources()),
					Score.getPlayersScore(gc.getMode()));
			if (snapshot != null && snapshot.getSnapshotContents() != null) {
				snapshot.getSnapshotContents().writeBytes(Score.toByteArray());
				Games.Snapshots.commitAndClose(apiClient, snapshot,
						SnapshotMetadataChange.EMPTY_CHANGE);
			}
			startActivity(intent);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Logs the failure type as an analytics event, then shows a modal dialog whose OK button
	 * finishes the activity.
	 */
	public void showGooglePlayError(String errorType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", errorType);
		FlurryAgent.logEvent("GooglePlayError", params);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.dialogTheme));
		dlgAlert.setTitle("Error"); // TODO strings.xml
		dlgAlert.setMessage("Failed to communicate with Google Play game services."); // TODO
																					// strings.xml
		dlgAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		dlgAlert.create().show();
	}

	/**
	 * Removes the stored game for the account and drops the GameControl singleton. Anything that
	 * reads gc must therefore run before this.
	 */
	private void finalizeGame() {
		GameControl gc = GameControl.getInstance();
		SettingsStorage.clearStoredGame(gc.getAccountName());
		GameControl.clear();
	}

	/**
	 * Places a view absolutely inside a FrameLayout by using left and top margins. For example,
	 * bounds (10, 20, 100, 40) give a 100 by 40 view with a 10 left margin and a 20 top margin.
	 */
	public static FrameLayout.LayoutParams makeParamsFromBounds(Rectangle bounds) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				bounds.width, bounds.height);
		params.setMargins(bounds.x, bounds.y, 0, 0);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	/**
	 * The bounds are read from the renderer now, but the view change is posted to the main looper,
	 * so it runs on the UI thread whichever thread made the request.
	 */
	private void positionAndShowButton(Button button, int btnType) {
		Handler handler = new Handler(Looper.getMainLooper());
		ShowButtonThread thread = new ShowButtonThread(button, gameView
				.getGameRenderer().getBtnBounds(btnType));
		handler.post(thread);
	}
	private class ShowButtonThread implements Runnable {
		private Rectangle btnBounds;
		private Button button;
		public ShowButtonThread(Button button, Rectangle btnBounds) {
			this.btnBounds = btnBounds;
			this.button = button;
		}
		@Override
		public void run() {
			// Null bounds hide the button. Otherwise the button is sized and placed, and its font
			// is fitted to its height.
			if (btnBounds == null) {
				button.setVisibility(View.GONE);
			} else {
				button.setLayoutParams(makeParamsFromBounds(btnBounds));
				FontAndColorManager.prepareComponentFont(button, btnBounds.height);
				button.setVisibility(View.VISIBLE);
				// Once the human has won, undo is hidden. The exception is a tutorial game in the
				// BLUE_WON state, where undo stays visible.
				if (GameControl.getInstance().isHumanWinner() && (!TutorialController.isInProgress() || 
						GameControl.getInstance().getGameState() != GameState.BLUE_WON)) {
					undoButton.setVisibility(View.GONE);
				}
			}
		}
		
	}
	/**
	 * The caption bounds are read at call time, while the text is looked up from the game state
	 * when the posted runnable runs.
	 */
	private void positionAndShowEndGameCaption() {
		Handler handler = new Handler(Looper.getMainLooper());
		ShowWinnerCaptionThread thread = new ShowWinnerCaptionThread(gameView
				.getGameRenderer().getWinnerCaptionBounds());
		handler.post(thread);
	}
	private class ShowWinnerCaptionThread implements Runnable {
		private Rectangle bounds;
		public ShowWinnerCaptionThread(Rectangle bounds) {
			this.bounds = bounds;
		}

		@Override
		public void run() {
			winnerCaption.setLayoutParams(makeParamsFromBounds(bounds));
			winnerCaption.setVisibility(View.VISIBLE);
			winnerCaption.setText(EndGameStrings.getString(GameControl
					.getInstance().getGameState()));
		}

	}

	/**
	 * Replays the last request first so confirm or end-game views come back. It then places the
	 * undo, numbers and help buttons at the renderer's bounds and refreshes the tutorial overlay.
	 */
	public void initButtons(GameRenderer renderer) {
		if (lastInputRequest != null) {
			userInputRequested(new UserInputRequestEvent(lastInputRequest));
		}
		GameControl.getInstance();
		undoButton.setLayoutParams(makeParamsFromBounds(renderer
				.getUndoBtnBounds()));
		numButton.setLayoutParams(makeParamsFromBounds(renderer
				.getNumbersBtnBounds()));
		helpButton.setLayoutParams(makeParamsFromBounds(renderer
				.getHelpBtnBounds()));
		if (TutorialController.isInProgress()) {
			updateTutorial();
		}
	}

	// button types: 1 blue confirm, -1 red confirm, -2 reset, 0 end of game
	@Override
	public void userInputRequested(UserInputRequestEvent e) {

		// CANCEL_PICK hides both confirm buttons through BTN_HIDDEN bounds. END_OF_GAME adds the
		// OK button and share row only outside the tutorial, and the share row only for human
		// versus computer play.
		switch (e.getRequestType()) {
		case CONFIRM_PICK_RED:
			positionAndShowButton(confirmRedBtn, GameRenderer.BTN_RED_CONFIRM);
			break;
		case CONFIRM_PICK_BLUE:
			positionAndShowButton(confirmBlueBtn, GameRenderer.BTN_BLUE_CONFIRM);
			break;
		case CANCEL_PICK:
			positionAndShowButton(confirmBlueBtn, GameRenderer.BTN_HIDDEN);
			positionAndShowButton(confirmRedBtn, GameRenderer.BTN_HIDDEN);
			break;
		case END_OF_GAME:
			if (!TutorialController.isInProgress()) {
				positionAndShowButton(okButton, GameRenderer.BTN_BACK_TO_MENU);
				okButton.setOnClickListener(endGameListener);
			}
			positionAndShowEndGameCaption();
			if (GameControl.getInstance().isHumanVsComputerMatch() && !TutorialController.isInProgress()) {
				prepareShareButton();
			}
			
		default:
			break;
		}
		// Every request type is remembered, including CANCEL_PICK and END_OF_GAME, so initButtons
		// can replay it after recreation.
		gameView.forceRedraw();
		lastInputRequest = e.getRequestType();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GameControl is cleared by finalizeGame, so returning to this activity after that just
		// closes it. Otherwise the ad resumes and settings are recorded as crash-report metadata.
		if (GameControl.getInstance() == null) {
			finish();
		} else {
			adView.resume();
			BugHandleMetadata.put("CONFIRMING",
					settings.isConfirmWithButtonEnabled() ? "button" : "2clicks");
			BugHandleMetadata.put("GAME MODE", String.valueOf(GameControl.getInstance().getMode()));
			BugHandleMetadata.put("SIZE", String.valueOf(GameControl.getInstance().getBoardSize()));
			if (GameControl.getInstance() != null) {
				BugHandleMetadata.put("RANKED", GameControl.getInstance().isRanked() ? "YES" : "NO");
				BugHandleMetadata.put("MODE", GameControl.getInstance().getMode().toString());
			}
			BugHandleMetadata.put("True color", GlobalSettings.getInstance().isTrueColorEnabled() ? "YES" : "NO");
		}
	}

	@Override
	protected void onPause() {
		// The ad is paused before the superclass call, and onDestroy destroys it likewise.
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Detaches from the tutorial controller and ends its in-progress flag. The music is then
		// switched back to the out-of-game track.
		if (TutorialController.isInProgress()) {
			TutorialController.getInstance().setGameActivity(null);
			TutorialController.setInProgress(false);
		}
		SoundPlayer.setInGame(false);
		SoundPlayer.playNextTrack();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		GameControl gc = GameControl.getInstance();
		// Nothing is saved for a game that is not running or for a tutorial game. onCreate then
		// finds no history and finishes instead of restoring.
		if (gc != null && gc.getGameState() != GameState.NOT_RUNNIG && !TutorialController.isInProgress()) {
			BackupPackage bp = gc.getBackupPackage();
			outState.putSerializable("gameHistory", bp);
			outState.putSerializable("settings", GlobalSettings.getInstance());
			if (lastInputRequest != null) {
				outState.putInt("lastInput", lastInputRequest.ordinal());
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Used only to tag the analytics event in onStart.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);
		// A game without an account name gets no client. Snapshot loading, leaderboards and
		// achievements are then all skipped for this session.
		String accountName = GameControl.getInstance().getAccountName();
		if (!accountName.equals("")) {
			ConnectionCallbackHandler handler = new ConnectionCallbackHandler();
			// The same handler receives both connection callbacks. The client asks for games and
			// app-folder scopes for that account and connects asynchronously, while achievements
			// share the client.
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this, handler,
					handler);
			builder.addApi(Games.API);
			builder.addScope(Games.SCOPE_GAMES);
			builder.addScope(Drive.SCOPE_APPFOLDER);
			builder.setAccountName(accountName);
			apiClient = builder.build();
			apiClient.connect();
			AchievementManager.init(apiClient, getResources(), accountName);
		}
		Log.d("braredex", "GAME START");
		// When GameControl now holds a board of a different size than the existing renderer, the
		// renderer is rebuilt to match.
		if (gameView.isReady()) {
			if (gameView.getGameRenderer().getBoardSize() != GameControl.getInstance().getBoardSize()) {
				Log.d("braredex", "Renderer updated");
				gameView.updateRendererSize(GameControl.getInstance());
			}
		}
		AdHelper.loadInterstitial(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("online", isOnline() ? "yes" : "no");
		FlurryAgent.logEvent("Game_activity", params, true);
		// A spent hint keeps the help button hidden when the activity comes back.
		if (GameControl.getInstance().isHintSpent()) {
			helpButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHandler.onStop(this);
		// Disconnecting and clearing the field makes scoring and sharing treat the client as
		// unavailable, and the next onStart builds a new one.
		if (apiClient != null) {
			apiClient.disconnect();
			apiClient = null;
		}

	}

	private class ConnectionCallbackHandler implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnected(Bundle bundle) {
			// Loads achievement data, then opens the score snapshot by name, with true allowing it
			// to be created when absent. The result arrives through the callback below.
			AchievementManager.loadMetadata(apiClient);
			AchievementManager.resolveUnresolvedAchievements();
			// snapshot
			Games.Snapshots
					.open(apiClient, MainMenuActivity.SCORE_SAVE_NAME, true)
					.setResultCallback(
							new ResultCallback<Snapshots.OpenSnapshotResult>() {
								@Override
								public void onResult(
										Snapshots.OpenSnapshotResult result) {
									// On success, the snapshot's bytes replace the local score,
									// and a read failure resets it. A conflict is resolved by
									// Score, which returns the snapshot to keep. Any other status
									// resets the score and leaves the field unchanged.
									if (result.getStatus().isSuccess()) {
										snapshot = result.getSnapshot();
										try {
											byte[] saveGameData = snapshot
													.getSnapshotContents()
													.readFully();
											Score.loadFromByteArray(saveGameData);
										} catch (IOException e) {
											Log.e("braredex",
													"Error while reading Snapshot.",
													e);
											Score.reset();// TODO show warning
										}
									} else if (result.getStatus()
											.getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
										snapshot = Score
												.processSnapshotConflict(result,
														apiClient,
														getResources());
									} else {
										Log.e("braredex",
												"Error while loading: "
														+ result.getStatus()
																.getStatusCode());
										Score.reset();
									}
									// This is set on every branch. It ends calculateScore's
									// polling loop and unlocks the reward labels on the resume
									// screen, which is rebuilt here if it is showing.
									Score.setAccountId(GameControl
											.getInstance().getAccountName());
									if (resumeScreenShown) {
										ShowResumeScreen(gameView
												.getGameRenderer());
									}
								}
							});
			Log.i("braredex", "Connected via game activity as "
					+ Games.Players.getCurrentPlayer(apiClient)
							.getDisplayName());
		}

		@Override
		public void onConnectionSuspended(int i) {
		}

		@Override
		public void onConnectionFailed(ConnectionResult cr) {
			// Only ranked games report a failed connection, and the dialog's OK closes the
			// activity.
			if (GameControl.getInstance().isRanked()) {
				showGooglePlayError("failed_reconnect");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back keeps its default behavior while the game is in progress or not running. In any
		// other state it acts like the end-game OK button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GameControl.getInstance().getGameState() == GameState.IN_PROGRESS
					|| GameControl.getInstance().getGameState() == GameState.NOT_RUNNIG) {
				return super.onKeyDown(keyCode, event);
			} else {
				finishGameplay();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void finishGameplay() {
		// A ranked result that is still being scored takes no second tap.
		if (scoring) {
			return;
		}
		// Analytics are reported first. Then, for human versus computer games outside the
		// tutorial, the finished game is counted and the active test group's rule decides whether
		// to queue a donation request.
		reportResults();
		GameControl gc = GameControl.getInstance();
		if (gc.isHumanVsComputerMatch() && !TutorialController.isInProgress()) {
			GlobalSettings gs = GlobalSettings.getInstance();
			gs.reportGameFinished(gc.isHumanWinner());
			switch (gs.getDonateTestingGroup()) {
			case GAMEPLAYS_3:
				if (gs.getGameplays() >= 3) {
					AdHelper.prepareDonationRequest();
				}
				break;
			case GAMEPLAYS_7:
				if (gs.getGameplays() >= 7) {
					AdHelper.prepareDonationRequest();
				}
				break;
			case WINS_3:
				if (gs.getWins() >= 3) {
					AdHelper.prepareDonationRequest();
				}
				break;
			// This needs at least 3 games and wins strictly above half. For example, 2 wins of 4
			// gives 4 > 4, which is false, and 3 wins of 5 gives 6 > 5, which is true.
			case WIN_RATIO_50:
				if (gs.getGameplays() >= 3) {
					if (gs.getWins() * 2 > gs.getGameplays()) {
						AdHelper.prepareDonationRequest();
					}
				}
				break;
			// A human win against the normal AI or a harder one queues the request.
			case DIFFICULTY_NORMAL:
				if (gc.getAIplayer() == PlayerType.COMPUTER_NORMAL
						|| gc.getAIplayer() == PlayerType.COMPUTER_HARD
						|| gc.getAIplayer() == PlayerType.COMPUTER_VERY_HARD) {
					if (gc.isHumanWinner()) {
						AdHelper.prepareDonationRequest();
					}
				}
				break;
			}
		}
		// If ranked scoring fails, finalizeGame is not reached. The stored game and GameControl
		// stay intact, and the error dialog's OK finishes the activity. calculateScore waits for
		// the snapshot callback, which arrives on this UI thread, so it runs on a worker and the
		// outcome comes back here.
		if (gc.isRanked()) {
			scoring = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean success = calculateScore();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!success) {
								showGooglePlayError("score_timeout");
								return;
							}
							finalizeGame();
							finish();
						}
					});
				}
			}).start();
			return;
		} else {
			// Non-ranked games show an interstitial or the donation request, then clear the game
			// and finish at once.
			AdHelper.showInterstitialAdOrDonationRequest(this);
		}
		finalizeGame();
		finish();
	}

	/**
	 * Sorts the match by seat types into computer versus computer, human versus human, or a mixed
	 * match named after the computer's type. A mixed match also gets the detailed result and is
	 * logged a second time under one shared event name.
	 */
	private void reportResults() {
		GameControl gc = GameControl.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		FlurryAgent.endTimedEvent("Gameplay");
		String gameType;
		boolean humanVsComp = false;
		if (gc.getBluePlayer() != PlayerType.HUMAN
				&& gc.getRedPlayer() != PlayerType.HUMAN) {
			gameType = "COMPUTER VS COMPUTER";
			params.put("Result", gc.getGameState().toString());
		} else if (gc.getBluePlayer() == PlayerType.HUMAN
				&& gc.getRedPlayer() == PlayerType.HUMAN) {
			gameType = "HUMAN VS HUMAN";
			params.put("Result", gc.getGameState().toString());
		} else {
			humanVsComp = true;
			PlayerType computer;
			if (gc.getBluePlayer() == PlayerType.HUMAN) {
				computer = gc.getRedPlayer();
			} else {
				computer = gc.getBluePlayer();
			}
			gameType = "HUMAN VS " + computer.toString();
			String result;
			if (gc.isHumanWinner()) {
				result = "Human won";
			} else if (gc.getGameState() == GameState.DRAW) {
				result = "Draw";
			} else {
				result = "Human lost";
			}
			params.put("Result", result);
			// A human in the blue seat is reported as White, and one in the red seat as Black.
			String humanColor;
			if (gc.getBluePlayer() == PlayerType.HUMAN) {
				humanColor = "White";
			} else {
				humanColor = "Black";
			}
			params.put("HumanAs", humanColor);
			params.put("Detailed Result", result + " as " + humanColor);
		}
		params.put("Black", gc.getBluePlayer().toString());
		params.put("White", gc.getRedPlayer().toString());
		Log.i("braredex", gameType);
		FlurryAgent.logEvent(gameType, params);
		if (humanVsComp) {
			FlurryAgent.logEvent("HUMAN VS COMPUTER", params);
		}
	}

	/**
	 * In ranked games the human is labelled "you". Other labels are read from an array indexed by
	 * ordinal, so its entries must follow PlayerType's declaration order.
	 */
	private String getPlayerLabelText(PlayerType type) {
		return GameControl.getInstance().isRanked()
				&& type == PlayerType.HUMAN ? getString(R.string.you)
				: getResources().getStringArray(R.array.player_types)[type
						.ordinal()];
	}
	

	/**
	 * Adds a centered label to the resume overlay. Full opacity is ORed onto the RGB color, and
	 * the font scales from the renderer's UI cell size by the given factor.
	 */
	private void createResumeScreenLabel(Rectangle bounds, CharSequence text,
			int color, float scale) {
		FrameLayout resumeScreen = (FrameLayout) findViewById(R.id.resumeScreen);
		TextView label = new TextView(this);
		label.setGravity(Gravity.CENTER);
		label.setText(text);
		label.setTextColor(0xFF000000 | color);
		FontAndColorManager.prepareComponentFont(label, gameView
				.getGameRenderer().getUICellSize(), scale, true);
		resumeScreen.addView(label, makeParamsFromBounds(bounds));
	}

	public void ShowResumeScreen(GameRenderer renderer) {
		// Only a tutorial-free game in progress gets the overlay. In every other case, animation
		// and play resume at once.
		if (!TutorialController.isInProgress() && GameControl.getInstance().getGameState() == GameState.IN_PROGRESS) {
			
			final FrameLayout resumeScreen = (FrameLayout) findViewById(R.id.resumeScreen);
			resumeScreen.removeAllViews();
			GameControl gc = GameControl.getInstance();
			createResumeScreenLabel(renderer.getWhiteBounds(),
					getPlayerLabelText(gc.getBluePlayer()),
					FontAndColorManager.LIGTH_TEXT_COLOR, 1f);
			createResumeScreenLabel(renderer.getBlackBounds(),
					getPlayerLabelText(gc.getRedPlayer()),
					FontAndColorManager.LIGTH_TEXT_COLOR, 1f);
			// The board bounds are cut into bands one sixth of the board tall. For a board at y
			// 100 and height 600, the mode label sits at 200, the game type at 300, the rewards at
			// 400 and the tap hint at 500.
			Rectangle bounds = renderer.getChessboardBounds();
			bounds.height /= 6;
			bounds.y += bounds.height;
			String modeName = "";
			switch (gc.getMode()) {
				case STANDART:
					modeName = getString(R.string.standart_mode);
					break;
				case FORTIFY:
					modeName = getString(R.string.fort_mode);
					break;
				case BLIND:
					modeName = getString(R.string.blind_mode);
					break;
			}
			createResumeScreenLabel(bounds, modeName,
					FontAndColorManager.DEFAULT_TEXT_COLOR, 1.5f);
			bounds.y += bounds.height;
			String gameType = getString(gc.isRanked() ? R.string.ranked_game
					: R.string.custom_game);
			createResumeScreenLabel(bounds, gameType,
					FontAndColorManager.LIGTH_TEXT_COLOR, 1.25f);
			// Rewards appear only for ranked games, and only once Score has loaded this account's
			// data.
			if (gc.isRanked()
					&& Score.getAccountId().equals(gc.getAccountName())) {
				// Fortify mode shows a plus icon and a minus icon, each followed by its reward
				// text. For a 600-wide band, the plus icon sits at x+100, and the minus pair is
				// shifted by 250 to x+350.
				if (gc.getMode() == GameMode.FORTIFY) {
					Rectangle iconBounds = new Rectangle(bounds.x
							+ bounds.width / 6, bounds.y + bounds.height,
							bounds.height / 2, bounds.height / 2);
					Rectangle textBounds = new Rectangle(iconBounds.getXMax(),
							iconBounds.y, bounds.height, bounds.height / 2);
					ImageView iconPlus = new ImageView(this);
					iconPlus.setImageResource(R.drawable.fort_plus);
					resumeScreen.addView(iconPlus,
							makeParamsFromBounds(iconBounds));
					createResumeScreenLabel(textBounds, Score
							.getRewardAsString(gc.getMode(), gc.getBoardSize(),
									gc.getAIplayer(), Score.Result.WIN,
									getResources()),
							FontAndColorManager.WIN_HIGHLIGHT, .75f);
					iconBounds.x += bounds.width * 5 / 12;
					textBounds.x += bounds.width * 5 / 12;
					ImageView iconMinus = new ImageView(this);
					iconMinus.setImageResource(R.drawable.fort_minus);
					resumeScreen.addView(iconMinus,
							makeParamsFromBounds(iconBounds));
					createResumeScreenLabel(textBounds, Score
							.getRewardAsString(gc.getMode(), gc.getBoardSize(),
									gc.getAIplayer(), Score.Result.LOSS,
									getResources()), 0xFF0000, .75f);

				} else {
					// The other modes split the row into three equal columns, holding the win,
					// draw and loss rewards from left to right.
					Rectangle rBounds = new Rectangle(bounds.x, bounds.y
							+ bounds.height, bounds.width / 3, bounds.height / 2);
					createResumeScreenLabel(rBounds, Score.getRewardAsString(
							gc.getMode(), gc.getBoardSize(), gc.getAIplayer(),
							Score.Result.WIN, getResources()),
							FontAndColorManager.DEFAULT_TEXT_COLOR, .75f);
					rBounds.x += rBounds.width;
					createResumeScreenLabel(rBounds, Score.getRewardAsString(
							gc.getMode(), gc.getBoardSize(), gc.getAIplayer(),
							Score.Result.DRAW, getResources()),
							FontAndColorManager.DEFAULT_TEXT_COLOR, .75f);
					rBounds.x += rBounds.width;
					createResumeScreenLabel(rBounds, Score.getRewardAsString(
							gc.getMode(), gc.getBoardSize(), gc.getAIplayer(),
							Score.Result.LOSS, getResources()),
							FontAndColorManager.DEFAULT_TEXT_COLOR, .75f);
				}
			}
			bounds.y += bounds.height * 2;
			createResumeScreenLabel(bounds,
					getString(R.string.tap_to_continue), 0xFFFFFF, .75f);
			resumeScreen.setVisibility(View.VISIBLE);
			resumeScreenShown = true;

			// A tap hides the overlay, unpauses animation and resumes the game, so play stays
			// frozen until then.
			resumeScreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resumeScreen.setVisibility(View.GONE);
					AnimationPlayer.getInstance().setPaused(false);
					GameControl.getInstance().resume();
					resumeScreenShown = false;
				}
			});
		} else {
			AnimationPlayer.getInstance().setPaused(false);
			GameControl.getInstance().resume();
		}
	}

	/**
	 * The tutorial text fills the area above the board, whose height is the renderer's offset.
	 * Next is hidden in free play.
	 */
	public void updateTutorial(boolean forceShowHand) {
		TutorialController tut = TutorialController.getInstance();
		tutText.setVisibility(View.VISIBLE);
		tutText.setText(tut.getCurrentText());
		ViewGroup.LayoutParams textParams = tutText.getLayoutParams();
		textParams.height = gameView.getGameRenderer().getOffset();
		tutText.setLayoutParams(textParams);
		tutNext.setVisibility(tut.freePlay() ? View.GONE : View.VISIBLE);
		int btnOffset = Math
				.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						12, getResources().getDisplayMetrics()));
		int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		Rectangle btnBounds = tut.getClickableArea();
		// Without a clickable area, Next is shown fully opaque and centered, 12 dp below the text.
		// Otherwise it is made fully transparent and laid over the area, so a tap there calls
		// nextStep. Before Honeycomb, a zero-length filled AlphaAnimation stands in for setAlpha.
		if (btnBounds == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation animation = new AlphaAnimation(1f, 1f);
				animation.setDuration(0);
				animation.setFillAfter(true);
				tutNext.startAnimation(animation);
			} else {
				tutNext.setAlpha(1f);
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, btnHeight);
			params.setMargins(0, gameView.getGameRenderer().getOffset()
					+ btnOffset, 0, 0);
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			tutNext.setLayoutParams(params);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation animation = new AlphaAnimation(0f, 0f);
				animation.setDuration(0);
				animation.setFillAfter(true);
				tutNext.startAnimation(animation);
			} else {
				tutNext.setAlpha(0f);
			}
			tutNext.setLayoutParams(makeParamsFromBounds(btnBounds));
		}
		if (tut.showHand() || forceShowHand) {
			tutHand.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tutHand
					.getLayoutParams();
			// Without a target from the controller, the hand points at a 100-wide box centered
			// under the text, where Next sits.
			Rectangle handTarget = tut.getHandTarget(forceShowHand);
			if (handTarget == null) {
				handTarget = new Rectangle(gameView.getWidth() / 2 - 50,
						gameView.getGameRenderer().getOffset() + btnOffset,
						100, btnHeight);
			}
			// The hand is centered on the target. When less than half the hand's height fits below
			// the target, the hand is flipped and drawn above it. Otherwise it starts a quarter of
			// the target's height above its bottom; a target at y 500 and 80 tall gives y 560.
			int x = handTarget.x + handTarget.width / 2 - params.width / 2;
			int y;
			if (gameView.getHeight() - handTarget.getYMax() < params.height / 2) {
				tutHand.setRotation(180);
				y = handTarget.y + handTarget.height / 4 - params.height;
			} else {
				tutHand.setRotation(0);
				y = handTarget.getYMax() - handTarget.height / 4;
			}
			params.setMargins(x, y, 0, 0);
		} else {
			tutHand.setVisibility(View.GONE);
		}
		// A resource id of 0 means the current step has no overlay image.
		int overlayRes = tut.getOverlayImage();
		if (overlayRes != 0) {
			tutOverlay.setImageResource(overlayRes);
			tutOverlay.setLayoutParams(makeParamsFromBounds(tut
					.getOverlayBounds()));
			tutOverlay.setVisibility(View.VISIBLE);
		} else {
			tutOverlay.setVisibility(View.GONE);
		}
		if (forceShowHand) {
			SoundPlayer.playSound("wrong");
		}
	}

	public void updateTutorial() {
		updateTutorial(false);
	}

	public void setTutorialTextHighlighted(boolean on) {
		// Shows a translucent red background behind the tutorial text when on, and a clear one
		// when off.
		tutText.setBackgroundColor(on ? (0xc4000000 | FontAndColorManager.RED)
				: Color.TRANSPARENT);
	}

	public void hideTutorialHand() {
		tutHand.setVisibility(View.GONE);
	}

	public void prepareShareButton() {
		// Posted to the main looper so the share row is set up on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		PrepareShareButtonThread thread = new PrepareShareButtonThread();
		handler.post(thread);
	}
	
	public void showHelpButton() {
		helpButton.setVisibility(View.VISIBLE);
	}
	
	private class PrepareShareButtonThread implements Runnable {

		@Override
		public void run() {
			// create Share button handler
			Button shareButton = (Button) findViewById(R.id.share_btn);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundPlayer.playSound("click");
					// The screenshot carries the player's display name only in a human versus
					// computer match with a connected client; otherwise it carries an empty name.
					String playerName = "";
					if (GameControl.getInstance().isHumanVsComputerMatch() &&
							apiClient != null && apiClient.isConnected()) {
						playerName = Games.Players.getCurrentPlayer(apiClient).getDisplayName();
					}
					ImageAdapter finalScreen = gameView.getGameRenderer().createFinalScreenshot(playerName, getResources());
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
		            share.setType("image/png");

		            // The image is written as a PNG into a new MediaStore entry, whose URI is then
		            // shared. If writing fails, the error is printed and no share is offered.
		            ContentValues values = new ContentValues();
		            values.put(MediaStore.Images.Media.TITLE, "title");
		            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		            OutputStream outstream;
		            try {
		                outstream = getContentResolver().openOutputStream(uri);
		                finalScreen.getImg().compress(Bitmap.CompressFormat.PNG, 100, outstream);
		                outstream.close();
		            } catch (Exception e) {
		                System.err.println(e.toString());
		                return;
		            }
		            
		            share.putExtra(Intent.EXTRA_STREAM, uri);
		            startActivityForResult(Intent.createChooser(share, getString(R.string.share)), REQUEST_CODE_SHARE_APP);
		            FlurryAgent.logEvent("SCREENSHOT_SHARED");
				}
			});
			// The share row's top margin comes from the renderer, then the row is shown.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shareLayout.getLayoutParams();
			params.topMargin = gameView.getGameRenderer().getShareBtnY();
			shareLayout.setLayoutParams(params);
			shareLayout.setVisibility(View.VISIBLE);
		}
		
	}

}
