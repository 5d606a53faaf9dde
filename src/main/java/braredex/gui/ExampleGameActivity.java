/*
 * Replays a scripted example game from the string arrays turnsN and commentsN, where N is the
 * gameId extra. The first turns entry names the board size, each later entry encodes one turn, and
 * comments[i] is shown while currTurn is i. Next plays the following turn on a preview GameControl
 * in a background thread. Back restores a backup with the last two turns removed and then replays
 * the one before. At the end of the game the control calls userInputRequested, which positions and
 * shows the winner caption on the main thread.
 */
package braredex.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.BackupPackage;
import braredex.game.model.BoardSize;
import braredex.game.model.CellPosition;
import braredex.game.model.Turn;
import braredex.graphics.BasicGameRenderer;
import braredex.graphics.GameRenderer;
import braredex.graphics.UserInputRequestEvent;
import braredex.graphics.UserInputRequestListener;
import braredex.graphics.UserInputRequestType;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.DeviceSpecs;
import braredex.platformSpecific.EndGameStrings;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SoundPlayer;
import braredex.util.BugHandleMetadata;

/**
 * Plays an example game entirely from saved turn representation.
 */
public class ExampleGameActivity extends Activity implements
		UserInputRequestListener {
	private GameControl gc;
	private TextView textView;
	private TextView pageCaption;
	private Button nextBtn, prevBtn;
	TextView winnerCaption;
	/**
	 * Index of the shown step, clamped by displayTurn to 0 through turns.length minus 2 so that
	 * turns[currTurn + 1] always exists.
	 */
	private int currTurn;

	private GameView gameView;
	private String[] turns, comments;
	/**
	 * Serializes reading the backup, popping turns and restoring it, so two backward steps never
	 * interleave.
	 */
	private final Object UNDO_LOCK = new Object();

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ex_game);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHandler.init(this);
		MenuBackground.apply(getWindow());
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		gameView = (GameView) findViewById(R.id.gameView);
		
		ViewGroup.LayoutParams params = gameView.getLayoutParams();
		
		// height is derived from the screen width
		params.height = Math.round(DeviceSpecs.hasSmallScreen() ? (dm.widthPixels * 15) / 14.0f  
				: (dm.widthPixels * 20) / 19.0f);

		gameView.setLayoutParams(params);
		
		final int gameId = getIntent().getIntExtra("gameId", 0);
		// The timed event starts only in release builds; onStop ends it under the same name.
		if (!BuildConfig.DEBUG)
			FlurryAgent.logEvent("Example_game_" + gameId, true);
		
		// Resources are looked up by composed name, so gameId 2 reads the arrays turns2 and
		// comments2.
		turns = getResources().getStringArray(
				getResources().getIdentifier("turns" + gameId, "array",
						getPackageName()));
		comments = getResources().getStringArray(
				getResources().getIdentifier("comments" + gameId, "array",
						getPackageName()));

		// The first entry is a BoardSize constant name, not a turn, which is why turns are read at
		// currTurn + 1.
		BoardSize size = BoardSize.valueOf(turns[0]);
		gc = GameControl.createPreviewGameControl(size);
		gc.setUserInputRequestListener(this);
		gameView.setExampleGameControl(gc);
	
		textView = (TextView) findViewById(R.id.textView);
		textView.setTypeface(FontAndColorManager.getStandartFont(), Typeface.NORMAL);
		
		pageCaption = (TextView) findViewById(R.id.pageCaption);
		int capHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		FontAndColorManager.prepareComponentFont(pageCaption, capHeight, 1.0f, true);
		
		this.prevBtn = (Button) findViewById(R.id.prevButton);
		this.nextBtn = (Button) findViewById(R.id.nextButton);

		// Listen to buttons which step through the game
		this.prevBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SoundPlayer.playSound("click");
				// Presses are ignored while a turn is still being played, so no second turn starts
				// on top of it.
				if (gc.isTurnInProgress())
					return;
				if (currTurn != 0) {
					displayTurn(false);
				}
			}
		});

		this.nextBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SoundPlayer.playSound("click");
				if (gc.isTurnInProgress())
					return;
				if (currTurn != (turns.length - 1)) {
					displayTurn(true);
				}
			}
		});
		
		this.winnerCaption = (TextView) findViewById(R.id.winnerCaption);
		this.winnerCaption.setTypeface(FontAndColorManager.getDecoratedFont(), Typeface.BOLD);
		
		SoundPlayer.setInGame(true);
		SoundPlayer.playNextTrack();
	}
	
	/**
	 * The letter gives the column and the number counts rows from the bottom: on a board of size
	 * 8, "C3" becomes column 2, row 5.
	 */
	private CellPosition parseCellPosition(String s) {
		int col = s.charAt(0) - 'A';
		int row = gc.getBoard().getBoardSize()
				- Integer.parseInt(s.substring(1));
		return new CellPosition(row, col);
	}

	public synchronized void displayTurn(boolean next) {
		this.currTurn += next ? 1 : -1;
		if (this.currTurn < 0)
			this.currTurn = 0;
		if (this.currTurn >= (turns.length - 1))
			this.currTurn = turns.length - 2;
		
		this.prevBtn.setVisibility(currTurn == 0 ? View.INVISIBLE : View.VISIBLE);
		this.nextBtn.setVisibility(currTurn == turns.length - 2 ? View.INVISIBLE : View.VISIBLE);

		if (!next) {
			synchronized (UNDO_LOCK) {
				BackupPackage bp = gc.getBackupPackage();
				// revert 2 turns!
				bp.popTurn();
				bp.popTurn();
				gc.restoreInstance(bp);
			}
		}

		// Format is a colour letter, whitespace and token number, "->", the target cell, then
		// optional "|" segments: "#" plus a cell adds a highlight, otherwise four dash-separated
		// cells form one ambiguity pick.
		String turn = turns[this.currTurn + 1];
		
		List<List<CellPosition>> ambigPicks = new ArrayList<List<CellPosition>>();
		List<CellPosition> highlight = new ArrayList<CellPosition>();
		
		if (turn.contains("|")) {
			String[] ambigParse = turn.split("\\|");
			turn = ambigParse[0];
			for (int i = 1; i < ambigParse.length; i++) {
				if (ambigParse[i].startsWith("#")) {
					highlight.add(parseCellPosition(ambigParse[i].substring(1)));
				} else {
					String[] cells = ambigParse[i].split("\\-");
					List<CellPosition> pick = new ArrayList<CellPosition>();
					for (int j = 0; j < 4; j++) {
						pick.add(parseCellPosition(cells[j]));
					}
					ambigPicks.add(pick);
				}
			}
		}

		String[] turnParse = turn.split("\\-\\>");
		boolean blue;
		// A leading 'B' is blue; any other letter makes the token number negative.
		if (turnParse[0].charAt(0) == 'B') {
			blue = true;
		} else {
			blue = false;
		}
		int tkn = Integer.parseInt(turnParse[0].split("\\s")[1]);

		if (!blue) {
			tkn = -tkn;
		}

		// Any running animation is stopped before the comment, caption and highlights change for
		// the new turn.
		AnimationPlayer.getInstance().interrupt();
		
		this.textView.setText(this.comments[this.currTurn]);
		this.pageCaption.setText(getString(R.string.turn) + " " + (currTurn + 1));

		GameRenderer gameRenderer = BasicGameRenderer.getInstance();
		gameRenderer.resetHighlights();
		for (CellPosition hl : highlight)
			gameRenderer.highlightCell(hl.row, hl.col);

		CellPosition cp = parseCellPosition(turnParse[1]);
		AsyncTurnRunner trn = new AsyncTurnRunner(gc, new Turn(cp.row, cp.col,
				tkn), ambigPicks);
		// The turn runs off the UI thread, so end-of-game callbacks can arrive on that worker
		// thread.
		new Thread(trn).start();
		
		// make the winner-caption invisible
		if (currTurn < turns.length - 2)
			winnerCaption.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);

		// Sets currTurn to the number of turns already on the board.
		currTurn = gc.getBoard().getNumTurns();
		
		// These settings are attached to bug reports while the screen is visible; onStop clears
		// them.
		BugHandleMetadata.put("CONFIRMING", GlobalSettings.getInstance().isConfirmWithButtonEnabled() ? "button" : "2clicks");
		BugHandleMetadata.put("True color", GlobalSettings.getInstance().isTrueColorEnabled() ? "YES" : "NO");
	}

	@Override
	protected void onStop() {
		super.onStop();
		BugHandleMetadata.clear();
		if (!BuildConfig.DEBUG) {
			FlurryAgent.endTimedEvent("Example_game_" + getIntent().getIntExtra("gameId", 0));
		}
		ActivityHandler.onStop(this);
	}

	private class AsyncTurnRunner implements Runnable {
		GameControl gc;
		Turn turn;
		List<List<CellPosition>> ambigPicks;

		public AsyncTurnRunner(GameControl gc, Turn turn,
				List<List<CellPosition>> ambigPicks) {
			this.gc = gc;
			this.turn = turn;
			this.ambigPicks = ambigPicks;
		}

		@Override
		public void run() {
			gc.playTurn(turn, ambigPicks);
		}
	}

	@Override
	public void userInputRequested(UserInputRequestEvent e) {
		if (e.getRequestType() == UserInputRequestType.END_OF_GAME) {
			// win display
			Handler handler = new Handler(Looper.getMainLooper());
			// The Handler on the main looper moves the caption update off the worker thread that
			// played the final turn.
			ShowWinnerCaptionThread thread = new ShowWinnerCaptionThread(
					gameView.getGameRenderer().getWinnerCaptionBounds());
			handler.post(thread);
		}
	}

	private class ShowWinnerCaptionThread implements Runnable {
		private Rectangle bounds;

		public ShowWinnerCaptionThread(final Rectangle bounds) {
			this.bounds = bounds;
		}

		@Override
		public void run() {
			// display, text and layout need to be updated on main thread
			winnerCaption.setLayoutParams(GameActivity.makeParamsFromBounds(bounds));
			winnerCaption.setVisibility(View.VISIBLE);
			winnerCaption.setText(EndGameStrings.getString(gc.getGameState()));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Music leaves in-game mode when the replay screen is destroyed.
		SoundPlayer.setInGame(false);
		SoundPlayer.playNextTrack();
		super.onDestroy();
	}
}
