/*
 * Builds the setup screen for starting a game in one game mode, where the user picks either custom
 * players for both colors or a ranked game against a chosen AI opponent, plus a board size. Saved
 * choices for the signed-in account and mode are loaded into a DefaultGameSettings object that the
 * pickers, toggles and radio buttons write into. refreshViews redraws visibility and selections
 * from that object, and updateRankedData fills in the ranked rewards and colors. Start either
 * confirms first (charging a loss for an abandoned ranked game) or goes straight to creating the
 * game through GameControl, then switches the host activity to the game window. onCreateView must
 * have assigned the view fields before refreshViews or updateRankedData run.
 */
package braredex.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.gui.util.DefaultGameSettings;
import braredex.gui.util.PickerParser;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;
import braredex.score.Score;
import braredex.util.BugHandleMetadata;

/**
 * Fragment for setting up a new game
 */
public class NewGameFragment extends Fragment {
	
	/**
	 * redPicker edits the black player and bluePicker the white player, while rankedPicker chooses
	 * the AI opponent and is shown only for ranked games.
	 */
	private PickerParser	redPicker, bluePicker, rankedPicker;
	private RadioButton		bSizeSmall, bSizeMed, bSizeLarge;
	private TextView		bSizeCaption;
	private Button			leaderboardsButton;
	private View			rankedGameDetails;
	private ImageView		rankedColorIcon;
	private TextView		rankedColorText;
	private ToggleButton	rankedGameBtn, customGameBtn;
	private TextView		winCap, lossCap, drawCap, score, topScore, notLoggedText;
	private ImageView		iconFortPlus, iconFortMinus;
	/**
	 * Choices for the current account and mode; refreshSettings can replace this object, and the
	 * listeners reach it through the field, so they always act on the current one.
	 */
	private DefaultGameSettings	settings;
	
	/**
	 * Only the no-argument constructor sets this; such an instance has no mode, so onCreateView
	 * returns the bare layout without binding any view.
	 */
	private boolean autoCreated = false;
	
	public NewGameFragment() {
		autoCreated = true;
	}
	
	/**
	 * The mode decides the title, icon, stored settings, leaderboard and reward figures this
	 * screen uses.
	 */
	public NewGameFragment(GameMode m) {
		mode = m;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_game, container, false);
		
		// Without a mode the switch statements below would throw on a null enum, so stop right
		// after inflating.
		if (autoCreated)
			return v;
		
		int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setTypeface(FontAndColorManager.getDecoratedFont());
		// titleId and iconId keep 0 only for a mode outside the three cases handled.
		int titleId = 0;
		switch (mode) {
		case STANDART:
			titleId = R.string.standart_mode;
			break;
		case FORTIFY:
			titleId = R.string.fort_mode;
			break;
		case BLIND:
			titleId = R.string.blind_mode;
			break;
		default:
			break;
		}
		title.setText(titleId);
		ImageView icon = (ImageView) v.findViewById(R.id.modeIcon);
		int iconId = 0;
		switch (mode) {
		case STANDART:
			iconId = R.drawable.mode_standart;
			break;
		case FORTIFY:
			iconId = R.drawable.mode_fort;
			break;
		case BLIND:
			iconId = R.drawable.mode_blind;
			break;
		default:
			break;
		}
		icon.setImageResource(iconId);
		score = (TextView) v.findViewById(R.id.score);
		topScore = (TextView) v.findViewById(R.id.top_score);
		notLoggedText = (TextView) v.findViewById(R.id.not_logged_text);
		score.setTypeface(FontAndColorManager.getDecoratedFont());
		topScore.setTypeface(FontAndColorManager.getStandartFont());
		notLoggedText.setTypeface(FontAndColorManager.getStandartFont());
		
		String[] vals = getResources().getStringArray(R.array.player_types);
		// Settings must be loaded before the pickers below read their first selections from them.
		refreshSettings();
		
		redPicker = new PickerParser(getParent(), v, R.id.blackPicker);
		redPicker.setIconResource(R.drawable.red_menu);
		redPicker.setCaption(getString(R.string.player) + " 1");
		redPicker.setSpinnerResource(R.drawable.braredex_picker_red);
		redPicker.setContentArray(vals);
		// The listener maps the item id back through PlayerType.values(), so the player_types
		// array must follow the enum order.
		redPicker.setSelectedItem(settings.getBlackPlayer().ordinal());
			
		bluePicker = new PickerParser(getParent(), v, R.id.whitePicker);
		bluePicker.setIconResource(R.drawable.blue_menu);
		bluePicker.setCaption(getString(R.string.player) + " 2");
		bluePicker.setSpinnerResource(R.drawable.braredex_picker_blue);
		bluePicker.setContentArray(vals);
		bluePicker.setSelectedItem(settings.getWhitePlayer().ordinal());
		
		// the ranked opponent list leaves out the first player type, so its indices are shifted by one
		rankedPicker = new PickerParser(getParent(), v, R.id.rankedOpponentPicker);
		rankedPicker.setCaption(getString(R.string.opponent));
		rankedPicker.setContentArray(Arrays.copyOfRange(vals, 1, vals.length));
		// For example, an opponent with ordinal 2 sits at position 1 here, and the listener adds
		// the 1 back.
		rankedPicker.setSelectedItem(settings.getRankedOpponent().ordinal() - 1);
		
		redPicker.setActionListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {settings.setBlackPlayer(PlayerType.values()[(int)id]);}
			public void onNothingSelected(AdapterView<?> av) { }
		});
		
		bluePicker.setActionListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {settings.setWhitePlayer(PlayerType.values()[(int)id]);}
			public void onNothingSelected(AdapterView<?> av) { }
		});
		
		rankedPicker.setActionListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
				// Rewards depend on the opponent, so the ranked captions are redrawn on every
				// pick.
				settings.setRankedOpponent(PlayerType.values()[(int)id + 1]);
				updateRankedData();
			}
			public void onNothingSelected(AdapterView<?> av) { }
		});
		
		Button changeButton = (Button) v.findViewById(R.id.changeButton);
		changeButton.setTypeface(FontAndColorManager.getDecoratedFont(), Typeface.BOLD);
		changeButton.setText(changeButton.getText());

		// In tablet mode the button is hidden; otherwise it returns the host to mode selection.
		if (getParent().isTabletMode())
			changeButton.setVisibility(View.GONE);
		
		changeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				getParent().switchToModeSelect();
			}
		});
		
		leaderboardsButton = (Button) v.findViewById(R.id.view_leaderboards);
		leaderboardsButton.setTypeface(FontAndColorManager.getDecoratedFont(), Typeface.BOLD);
		leaderboardsButton.setText(leaderboardsButton.getText());
		leaderboardsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				// The host activity receives request code 1, and the leaderboard shown is the one
				// for this screen's mode.
				getParent().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
						getParent().GetApiClient(), Score.getLeaderboardId(mode, getResources())), 1);
			}
		});
		
		rankedGameBtn = (ToggleButton) v.findViewById(R.id.rankedBtn);
		customGameBtn = (ToggleButton) v.findViewById(R.id.customBtn);
		// The two toggles act as a pair that always shows opposite states; without Google Play
		// both are hidden.
		if (ActivityHandler.isGooglePlayAvailable()) {
			rankedGameBtn.setTypeface(FontAndColorManager.getDecoratedFont());
			rankedGameBtn.setChecked(settings.isRankedGame());
			customGameBtn.setTypeface(FontAndColorManager.getDecoratedFont());
			customGameBtn.setChecked(!settings.isRankedGame());
			
			rankedGameBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SoundPlayer.playSound("click");
					settings.setRankedGame(isChecked);
					// Changing the partner fires its listener, which writes the same ranked value
					// and sets this toggle to the state it already has; setChecked only notifies
					// on a real change, so the pair settles without looping.
					customGameBtn.setChecked(!isChecked);
					refreshViews();
				}
			});
			
			customGameBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SoundPlayer.playSound("click");
					settings.setRankedGame(!isChecked);
					rankedGameBtn.setChecked(!isChecked);
					refreshViews();
				}
			});
		} else {
			rankedGameBtn.setVisibility(View.GONE);
			customGameBtn.setVisibility(View.GONE);
		}
		
		Button startButton = (Button) v.findViewById(R.id.startButton);
		FontAndColorManager.prepareComponentFont(startButton, btnHeight);
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SoundPlayer.playSound("click");
				// A running game is only replaced after the user confirms.
				if (getParent().isGameInProgress())
					askBeforeStartingGame();
				else
					startNewGame();
			}
		});
		
		bSizeCaption = (TextView) v.findViewById(R.id.bSize_cap);
		bSizeCaption.setTypeface(FontAndColorManager.getDecoratedFont());
		bSizeSmall = (RadioButton) v.findViewById(R.id.bSmall);
		bSizeMed = (RadioButton) v.findViewById(R.id.bMedium);
		bSizeLarge = (RadioButton) v.findViewById(R.id.bLarge);
		bSizeSmall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Radio buttons also report being unchecked, so only the newly checked one writes
				// the board size.
				if (isChecked) {
					settings.setBoardSize(BoardSize.SMALL);
					updateRankedData();
				}
			}
		});
		
		bSizeMed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setBoardSize(BoardSize.MEDIUM);
					updateRankedData();
				}
			}
		});
		
		bSizeLarge.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setBoardSize(BoardSize.LARGE);
					updateRankedData();
				}
			}
		});
		
		rankedGameDetails = v.findViewById(R.id.rankedGameDetails);
		winCap = (TextView) v.findViewById(R.id.winCap);
		lossCap = (TextView) v.findViewById(R.id.lossCap);
		drawCap = (TextView) v.findViewById(R.id.drawCap);
		iconFortPlus = (ImageView) v.findViewById(R.id.fortPlusIcon);
		iconFortMinus = (ImageView) v.findViewById(R.id.fortMinusIcon);
		winCap.setTypeface(FontAndColorManager.getDecoratedFont());
		lossCap.setTypeface(FontAndColorManager.getDecoratedFont());
		drawCap.setTypeface(FontAndColorManager.getDecoratedFont());
		rankedColorIcon = (ImageView) v.findViewById(R.id.ranked_color_icon);
		rankedColorText = (TextView) v.findViewById(R.id.ranked_color_text);
		rankedColorText.setTypeface(FontAndColorManager.getDecoratedFont());
		// First full sync from settings, placed after every field that refreshViews and
		// updateRankedData touch has been assigned.
		refreshViews();
		
		return v;
	}

	/**
	 * Asks before replacing a running game. For a ranked game the message shows what quitting
	 * costs, worked out as a loss against the current AI at the current board size, and Yes
	 * charges that amount before starting.
	 */
	private void askBeforeStartingGame() {
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        case DialogInterface.BUTTON_POSITIVE:
		        	GameControl gc = GameControl.getInstance();
		        	if (gc.isRanked()) {
		        		GameMode mode = GameControl.getInstance().getMode();
		        		// The penalty is worked out again from the scores at click time. For
		        		// example, with a score of 100 and a loss diff of -12, the stored score
		        		// becomes 88.
		        		int penalty = Score.getScoreDiff(Score.getPlayersScore(mode), Score.getAIScore(mode, gc.getAIplayer()),
		        				Score.Result.LOSS, mode, gc.getBoardSize());
		        		Score.setPlayersScore(mode, Score.getPlayersScore(mode) + penalty);
						// The upload follows setPlayersScore so that it sends the reduced score.
						getParent().uploadPlayersScore();
		        	}
		            startNewGame();
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		GameControl gc = GameControl.getInstance();
		String message;
		if (gc.isRanked()) {
			message = getString(R.string.confirm_new_game_ranked);
			int penalty = Score.getScoreDiff(Score.getPlayersScore(gc.getMode()), 
					Score.getAIScore(gc.getMode(), gc.getAIplayer()), Score.Result.LOSS, gc.getMode(), gc.getBoardSize());
			// Each '#' in the string becomes the penalty wrapped in a red font tag, which
			// Html.fromHtml below renders.
			message = message.replace("#", "<font color=\"#FF0000\">" + String.valueOf(penalty) + "</font>");
		} else
			message = getString(R.string.confirm_new_game);
		// The themed wrapper gives the dialog the app's dialog style.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getParent(), R.style.dialogTheme));
		alertBuilder.setMessage(Html.fromHtml(message)).setPositiveButton(getString(R.string.yes), dialogListener)
	    	.setNegativeButton(getString(R.string.no), dialogListener);
		alertBuilder.show();
	}
	
	/**
	 * Loads the saved choices for the signed-in account and this mode, falling back to a fresh
	 * default object when none are returned. It does not touch the views; callers here follow it
	 * with refreshViews.
	 */
	public void refreshSettings() {
		settings = GlobalSettings.getInstance().getDefaultGameSettings(getParent().getAccountName(), mode);
		if (settings == null)
			settings = new DefaultGameSettings();
	}
	
	/**
	 * Redraws every control from settings. When the user is not signed in it also turns ranked
	 * play off, so the ranked layout cannot stay shown.
	 */
	public void refreshViews() {
		if (getParent().isSignedIn()) {
			String scoreText = "...";
			String topScoreText = "...";
			// Real scores appear only when Score's cached account matches the signed-in account;
			// otherwise the text shows placeholders.
			if (getParent().getAccountName().equals(Score.getAccountId())) {
				scoreText = String.valueOf(Score.getPlayersScore(mode));
				topScoreText = String.valueOf(Score.getBestScore(mode));
			}
			score.setText(getString(R.string.score) + ": " + scoreText);
			customGameBtn.setEnabled(true);
			rankedGameBtn.setEnabled(true);
			// The alpha byte is ORed in: 0xFF here, 0x88 in the signed-out branch for a dimmed
			// look.
			rankedGameBtn.setTextColor(0xFF000000 | FontAndColorManager.DEFAULT_TEXT_COLOR);
			score.setVisibility(View.VISIBLE);
			leaderboardsButton.setVisibility(View.VISIBLE);
			topScore.setText(getString(R.string.my_best_score) + ": " + topScoreText);
			topScore.setVisibility(View.VISIBLE);
			notLoggedText.setVisibility(View.GONE);
		} else {
			customGameBtn.setEnabled(false);
			rankedGameBtn.setEnabled(false);
			rankedGameBtn.setTextColor(0x88000000 | FontAndColorManager.DEFAULT_TEXT_COLOR);
			score.setVisibility(View.GONE);
			leaderboardsButton.setVisibility(View.GONE);
			topScore.setVisibility(View.GONE);
			settings.setRankedGame(false);
			notLoggedText.setVisibility(ActivityHandler.isGooglePlayAvailable() ? View.VISIBLE: View.GONE);
		}
		
		// Checking a radio button fires its listener, which writes the same size back and
		// refreshes the ranked captions.
		switch(settings.getBoardSize()) {
		case SMALL:
			bSizeSmall.setChecked(true);
			break;
		case MEDIUM:
			bSizeMed.setChecked(true);
			break;
		case LARGE:
			bSizeLarge.setChecked(true);
			break;
		}
		
		bluePicker.setVisibility(settings.isRankedGame() ? View.GONE : View.VISIBLE);
		redPicker.setVisibility(settings.isRankedGame() ? View.GONE : View.VISIBLE);
		rankedPicker.setVisibility(settings.isRankedGame() ? View.VISIBLE : View.GONE);
		rankedGameDetails.setVisibility(!settings.isRankedGame() ? View.GONE : View.VISIBLE);
		// Selections are applied again because refreshSettings may have replaced the settings
		// object since the pickers were filled.
		if (settings.isRankedGame()) {
			rankedPicker.setSelectedItem(settings.getRankedOpponent().ordinal() - 1);
			updateRankedData();
		} else {
			bluePicker.setSelectedItem(settings.getWhitePlayer().ordinal());
			redPicker.setSelectedItem(settings.getBlackPlayer().ordinal());
		}
	}

	/**
	 * In a ranked game the human takes the color given by isHumanBlue and the chosen AI takes the
	 * other. A custom game uses the two picked players as they are.
	 */
	private void startNewGame() {
		PlayerType whitePlayer, blackPlayer;
		if (settings.isRankedGame()) {
			// Blue is the white side, matching bluePicker, which writes the white player.
			if (settings.isHumanBlue()) {
				whitePlayer = PlayerType.HUMAN;
				blackPlayer = settings.getRankedOpponent();
			} else {
				whitePlayer = settings.getRankedOpponent();
				blackPlayer = PlayerType.HUMAN;
			}
			// flipColor is called only after both players are assigned, so this game uses the
			// color shown on screen.
			settings.flipColor();
		} else {
			whitePlayer = settings.getWhitePlayer();
			blackPlayer = settings.getBlackPlayer();
		}
		
		// Preferences are stored before the game is created; only the mode and account are passed
		// here.
		SettingsStorage.storeGamePrefs(mode, getParent().getAccountName());
		GameControl.createNewGame(blackPlayer, whitePlayer, mode, settings.getBoardSize(), settings.isRankedGame(), getParent().getAccountName());
		BugHandleMetadata.put("Black", blackPlayer);
		BugHandleMetadata.put("White", whitePlayer);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", mode.toString());
		params.put("type", settings.isRankedGame() ? "Ranked" : "Custom");
		// The true argument makes this a timed Flurry event.
		FlurryAgent.logEvent("Gameplay", params, true);
		getParent().switchToGameWindow();
	}
	
	/**
	 * The cast requires the host to be a MainMenuActivity; getActivity returns null while the
	 * fragment is detached.
	 */
	private MainMenuActivity getParent() {
		return (MainMenuActivity) getActivity();
	}
	
	private GameMode		mode;
	
	/**
	 * Reloads settings and redraws on each resume, so values changed while the fragment was paused
	 * are shown.
	 */
	public void onResume() {
		super.onResume();
		refreshSettings();
		refreshViews();
	}
	
	/**
	 * Fills the win, loss and draw reward captions for the current mode, board size and opponent.
	 * In Fortify mode the draw caption is hidden and the plus and minus icons are shown. The
	 * caption and icon take the human's color, and the opponent picker takes the other color.
	 */
	private void updateRankedData() {
		iconFortPlus.setVisibility(mode == GameMode.FORTIFY ? View.VISIBLE : View.GONE);
		iconFortMinus.setVisibility(mode == GameMode.FORTIFY ? View.VISIBLE : View.GONE);
		drawCap.setVisibility(mode == GameMode.FORTIFY ? View.GONE : View.VISIBLE);
		winCap.setText(Score.getRewardAsString(mode, settings.getBoardSize(), settings.getRankedOpponent(), Score.Result.WIN, getResources()));
		lossCap.setText(Score.getRewardAsString(mode, settings.getBoardSize(), settings.getRankedOpponent(), Score.Result.LOSS, getResources()));
		drawCap.setText(Score.getRewardAsString(mode, settings.getBoardSize(), settings.getRankedOpponent(), Score.Result.DRAW, getResources()));
		rankedColorIcon.setImageResource(settings.isHumanBlue() ? R.drawable.blue_menu : R.drawable.red_menu);
		// The opponent gets the opposite color: a blue human gives a red icon and a red picker,
		// and a red human gives blue ones.
		rankedPicker.setIconResource(!settings.isHumanBlue() ? R.drawable.blue_menu : R.drawable.red_menu);
		rankedPicker.setSpinnerResource(settings.isHumanBlue() ? R.drawable.braredex_picker_red : R.drawable.braredex_picker_blue);
		rankedColorText.setText((settings.isHumanBlue() ? R.string.play_as_blue : R.string.play_as_red));
		rankedColorText.setTextColor((settings.isHumanBlue() ? FontAndColorManager.BLUE : FontAndColorManager.RED) | 0xFF000000);
	}
}
