/*
 * Runs a scripted tutorial game as a numbered step counter. Each nextStep call advances the step
 * and performs that step's board action, such as picking a token, previewing or playing a turn, or
 * highlighting cells. Query methods such as getClickableArea, getHandTarget, showHand and
 * getOverlayBounds tell the UI what to show for the current step. Callbacks from play can move the
 * step backward or forward: processTurnPlayed, processTurnPreviewed, processAmbigPicking,
 * processGameEnd and processUndoTapped. startTutorial creates the instance; setGameActivity and
 * setGameView must follow before steps run, because texts and the renderer come from them. UI
 * updates are posted to the main looper.
 */
package braredex.game.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import braredex.game.model.Board;
import braredex.game.model.Cell;
import braredex.game.model.NumberedToken;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.GameActivity;
import braredex.gui.GameView;
import braredex.gui.R;

public class TutorialController {

	private static TutorialController instance;
	/**
	 * Kept apart from instance: startTutorial does not set it, and only setInProgress and step 49
	 * change it. GlobalSettings reads it to turn off button confirmation.
	 */
	private static boolean inProgress = false;

	/**
	 * The text-flash loops run here so their sleeps stay off the calling thread.
	 */
	private static Executor executor = Executors.newFixedThreadPool(2);

	/**
	 * Steps at which showHand returns true.
	 */
	private static final int[] SHOW_HAND = {1, 3, 6, 8, 11, 13, 18, 25,
		33, 34, 37, 47};

	private GameActivity gameActivity;
	private GameView gameView;

	private String[] texts;
	private int step = 0;
	/**
	 * When set, it replaces texts[step] in getCurrentText; nextStep clears it.
	 */
	private String specialText = null;
	/**
	 * Written by an executor thread and read by the caller's thread, hence volatile.
	 */
	private volatile boolean textFlashing = false;

	/**
	 * Set at step 35. Afterwards the AI is enabled and the callbacks show special texts or jump to
	 * end steps.
	 */
	boolean freePlayStarted = false;

	private TutorialController(){
		// do nothing
	}

	public void setGameActivity(GameActivity gameActivity) {
		this.gameActivity = gameActivity;
		if(gameActivity != null){
			// getCurrentText indexes this array by step, so it needs an entry for each step shown,
			// up to 48.
			texts = gameActivity.getResources().getStringArray(R.array.tutorial);
		}
	}
	
	public static boolean isInProgress() {
		return inProgress;
	}

	public static void setInProgress(boolean inProgress) {
		TutorialController.inProgress = inProgress;
	}

	public static TutorialController getInstance() {
		return instance;
	}

	public static void startTutorial() {
		// Replaces any earlier instance, so its step count starts again at 0.
		instance = new TutorialController();
		GameControl.createTutorialGameControl();
	}

	public void setGameView(GameView gameView) {
		this.gameView = gameView;
	}
	
	public String getCurrentText() {
		return specialText != null? specialText : texts[step];
	}
	
	public boolean showHand() {
		for(int i = 0; i < SHOW_HAND.length; i++){
			if(step == SHOW_HAND[i]){
				return true;
			}
		}
		return false;
	}
	
	public boolean showNumsFree() {
		return step >= 14;
	}

	public boolean freePlay() {
		return step == 24 || step == 25 || step == 30 || step == 35;
	}

	public boolean isAIenabled() {
		return freePlayStarted;
	}
	
	public boolean slowAnim() {
		return step == 15;
	}
	
	public int getOverlayImage() {
		int image = 0;
		switch(step){
		case 28:
		case 29:
			image = R.drawable.tut_sudden_death;
			break;
		case 48:
			image = R.drawable.tutorial_more;
			break;
		}
		return image;
	}

	public Rectangle getOverlayBounds() {
		GameRenderer rend = gameView.getGameRenderer();
		Rectangle bounds = null;
		switch(step){
		case 28:
		case 29:
			bounds = rend.getCellRangeBounds(5, 0, 4, 4);
			break;
		case 48:
			bounds = rend.getCellRangeBounds(0, 2, 7, 11);
			break;
		}
		return bounds;
	}


	
	/**
	 * Highlights and specialText are reset before the increment so nothing carries over from the
	 * last step. Steps with no case below only advance the counter, redraw and refresh the
	 * tutorial UI.
	 */
	public void nextStep() {
		gameView.getGameRenderer().resetHighlights();
		specialText = null;
		step++;
		GameControl gc = GameControl.getInstance();
		switch(step){
		case 1:
			logOnFlurry("START");
			break;
		case 2:
			gc.pickToken(new NumberedToken(false, 4, true));
			gameView.getGameRenderer().highlightCell(5, 5);
			break;
		case 3:
			gameView.getGameRenderer().previewTurn(new Turn(5, 5, -4));
			break;
		case 4:
			gc.playTurn(new Turn(5, 5, -4));
			break;
		case 5:
			gc.playTurn(new Turn(5, 4, 2));
			break;
		case 7:
			gc.pickToken(new NumberedToken(false, 3, true));
			gameView.getGameRenderer().highlightCell(6, 6);
			break;
		case 8:
			gameView.getGameRenderer().previewTurn(new Turn(6, 6, -3));
			break;
		case 9:
			gc.playTurn(new Turn(6, 6, -3));
			gameView.getGameRenderer().highlightCell(3, 6);
			break;
		case 10:
			gameView.getGameRenderer().highlightCell(3, 6);
			gameView.getGameRenderer().highlightCell(6, 6);
			gameView.getGameRenderer().highlightCell(5, 4);
			break;
		case 12:
			gameActivity.setNumsShown(true);
			break;
		case 14:
			gameActivity.setNumsShown(false);
			break;
		case 15:
			gc.playTurn(new Turn(4, 1, 2));
			break;
		case 17:
			gameView.getGameRenderer().highlightPlayerScore(true);
			break;
		case 19:
			gc.pickToken(new NumberedToken(false, 2, true));
			
			break;
		case 21:
			gameView.getGameRenderer().highlightCell(7, 4);
			break;
		case 22:
			gameView.getGameRenderer().previewTurn(new Turn(7, 4, -2));
			break;
		case 23:
			gc.playTurn(new Turn(7, 4, -2));
			logOnFlurry("six_in_row_begin");
			break;
		case 26:
			gameView.getGameRenderer().highlightPlayerScore(true);
			gameView.getGameRenderer().highlightPlayerScore(false);
			logOnFlurry("six_in_row_end");
			break;
		case 27:
			gc.playTurn(new Turn(5, 3, 3));
			break;
		case 30:
			logOnFlurry("defense_begin");
			break;
		case 31:
			logOnFlurry("defense_success");
			break;
		case 34:
			gameActivity.showHelpButton();
			break;
		case 35:
			logOnFlurry("free_play");
			freePlayStarted = true;
			gc.startAIcomputation();
			break;
		// Rewinds after the undo step: nextStep from 37 reaches here and goes back to 35 in free
		// play, otherwise to 30. Then gameActivity.undo reverts the turn.
		case 38:
			if(freePlayStarted){
				step = 35;
			}else{
				step = 30;
			}
			gameActivity.undo();
			break;
		// Reached from the steps set by processGameEnd. For example, a win with no sudden death
		// sets 44; the next call makes it 45, then 48 if the human won, else 47.
		case 44:
		case 45:
		case 46:
			if(gc.isHumanWinner()){
				step = 48;
			}else{
				step = 47;
			}
			break;
		// The activity is finishing, so the early return skips the redraw and the UI update below.
		case 49:
			logOnFlurry("END");
			GameControl.clearTutorialInstance();
			AnimationPlayer.getInstance().interrupt();
			instance = null;
			inProgress = false;
			gameActivity.finish();
			return;
		}
		gameView.redraw();
		updateTutorialUIThread();
	}

	
	/**
	 * Returns null when the step has no required target, for example step 24, where any ambiguous
	 * pick is allowed.
	 */
	public Rectangle getClickableArea(){
		GameRenderer rend = gameView.getGameRenderer();
		Rectangle target = null;
		switch(step){
		case 1:
			target = rend.getNumTknBounds(
					new NumberedToken(false, 4, true));
			break;
		case 2:
		case 3:
			target = rend.getCellBounds(5, 5);
			break;
		case 6:
			target = rend.getNumTknBounds(
					new NumberedToken(false, 3, true));
			break;
		case 7:
		case 8:
			target = rend.getCellBounds(6, 6);
			break;
		case 11:
		case 13:
			target = rend.getNumbersBtnBounds();
			break;
		case 18:
			target = rend.getNumTknBounds(
					new NumberedToken(false, 2, true));
			break;
		case 21:
		case 22:
			target = rend.getCellBounds(7, 4);
			break;
		case 25:
			target = rend.getBtnBounds(GameRenderer.BTN_RED_CONFIRM);
			break;
		case 37:
			target = rend.getUndoBtnBounds();
		}
		return target;
	}

	public Rectangle getHandTarget(boolean forced){
		// A forced hand shows nothing at steps 33 and 34; otherwise those steps point at the undo
		// or help button and are not clickable targets.
		if((step == 33 || step == 34) && forced){
			return null;
		}else if(step == 33 || step == 47){
			return gameView.getGameRenderer().getUndoBtnBounds();
		}else if(step == 34){
			return gameView.getGameRenderer().getHelpBtnBounds();
		}else{
			return getClickableArea();
		}
	}

	private void setSpecialText(String text){
		// Only a real change, compared with equals and with null handled, updates the field and
		// posts a UI refresh, so repeated previews do not flood the main looper.
		if( !((specialText == null && text == null) ||
				(specialText != null && specialText.equals(text))) ){
			specialText = text;
			updateTutorialUIThread();
		}
	}

	/**
	 * Before free play, only steps 24 and 25 react: a valid pick moves 24 to 25, where the red
	 * confirm button becomes the clickable area, and an invalid one moves back. In free play the
	 * step stays put and only the special text changes.
	 */
	public void processAmbigPicking(boolean valid) {
		if(freePlayStarted){
			if(valid){
				setSpecialText(texts[25]);
			}else{
				setSpecialText(texts[24]);
			}
		}else{
			if(step == 24 && valid){
				step = 25;
			}
			if(step == 25 && !valid){
				step = 24;
			}
			updateTutorialUIThread();
		}
	}

	public void processAmbigPickConfirmed() {
		// A confirmation advances the tutorial only from step 25; the special text is cleared in
		// every case.
		if(step == 25){
			nextStep();
		}
		setSpecialText(null);
	}

	private void updateTutorialUIThread() {
		// Callers may be off the main thread. gameActivity is checked when the runnable runs
		// because it can be set to null in the meantime.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(gameActivity != null){
					gameActivity.updateTutorial();
				}
			}
		});
	}

	public void processTurnPlayed() {
		// Only the defense step reacts to played turns.
		if(step == 30){
			
			Map<String, String> params = new HashMap<String, String>();
			Board board = GameControl.getInstance().getBoard();
			Turn turn = GameControl.getInstance().getLastPlayedTurn();
			StringBuilder turnStr = new StringBuilder();
			// Logs the token size, the column letter and the row counted from the bottom: a -3
			// token at row 2, column 4 on a size-8 board gives "3->E6".
			turnStr.append(Math.abs(turn.token));
			turnStr.append("->");
			turnStr.append((char)(turn.col + 'A'));
			turnStr.append(board.getBoardSize() - turn.row);
			params.put("turn", turnStr.toString());
			FlurryAgent.logEvent("TUTORIAL_DEFENSE", params);
			Log.d("Braredex", "Tutorial defense turn: " + turnStr);
			
			// The opponent's reply (7, 1, 1) is tried on a copy. If that leaves fewer than 4
			// quarts, the defense worked and the tutorial moves to step 31; otherwise the reply is
			// played for real and step 36 shows the failure.
			Board boardCopy = new Board(board);
			boardCopy.playTurn(new Turn(7, 1, 1));
			if(boardCopy.getNumQuarts() < 4){
				nextStep();
			}else{
				GameControl.getInstance().playTurn(new Turn(7, 1, 1));
				step = 36;
				logOnFlurry("defense_failed");
				updateTutorialUIThread();
			}
		}
	}
	
	public void processTurnPreviewed(Turn turn){
		// Ambiguous pick mode uses processAmbigPicking instead. A null preview clears the hint.
		if(! GameControl.getInstance().isAmbigPickMode()){
			if(turn == null){
				setSpecialText(null);
			}else{
				Board.TurnValidity val = GameControl.getInstance().getBoard().checkTurnValidity(turn);
				if(val == Board.CORRECT_TURN){
					setSpecialText(null);
				}else{
					// The reason for the invalid turn is chosen in order: a neighbouring token,
					// then an occupied cell, then fortification, then sign -1, otherwise the
					// general text.
					if(val.neighbouringToken != null){
						setSpecialText(texts[38]);
					}else{
						Cell cell = GameControl.getInstance().getBoard().getCell(turn.row, turn.col);
						if(cell.getNumToken() != 0){
							setSpecialText(texts[41]);
						}else if(cell.isFortified()){
							setSpecialText(texts[42]);
						}else if(cell.getSign() == -1){
							setSpecialText(texts[40]);
						}else{
							setSpecialText(texts[39]);
						}
					}
					// The flash is three on/off cycles of 200 ms, about 1.2 s in total. It is
					// skipped while an earlier flash, queued or running, has textFlashing set.
					if(!textFlashing){
						textFlashing = true;
						executor.execute(new Runnable() {
							@Override
							public void run() {
								// Each highlight toggle is posted to the main thread while the
								// sleeps run on the executor. An interrupt clears textFlashing so
								// later flashes can start.
								Handler handler = new Handler(Looper.getMainLooper());
								for(int i = 0; i < 3; i++){
									handler.post(new Runnable() {
										@Override
										public void run() {
											if(gameActivity != null){
												gameActivity.setTutorialTextHighlighted(true);
											}
										}
									});
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										textFlashing = false;
										return;
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											if(gameActivity != null){
												gameActivity.setTutorialTextHighlighted(false);
											}
										}
									});
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										textFlashing = false;
										return;
									}
								}
								textFlashing = false;
							}
						});
					}
				}
			}
		}
	}

	
	public void processGameEnd(GameState state, boolean suddenDeath) {
		// In free play, the step is set one below the outcome step that nextStep shows: loss 46
		// becomes 47, draw 45 becomes 46 and then 48 or 47, and sudden-death loss 36 becomes 37,
		// the undo step. States not listed leave the step unchanged.
		if(freePlayStarted){
			switch(state){
			case RED_WON: 
				if(suddenDeath){
					step = 43;
					logOnFlurry("win_sudden_death");
				}else{
					step = 44;
					logOnFlurry("win");
				}
				break;
			case BLUE_WON:
				if(suddenDeath){
					step = 36;
					logOnFlurry("loss_sudden_death");
				}else{
					step = 46;
					logOnFlurry("loss");
				}
				break;
			case DRAW:	
				step = 45;
				logOnFlurry("draw");
				break;
			}
			updateTutorialUIThread();
		}
	}

	
	public void processUndoTapped() {
		// Undo during free play returns to step 35 and drops any hint.
		if(freePlayStarted){
			setSpecialText(null);
			if(step != 35){
				step = 35;
				updateTutorialUIThread();
			}
		}
	}

	public GameActivity getGameActivity() {
		return gameActivity;
	}
	
	private void logOnFlurry(String stepName){
		// Each tutorial milestone is sent as one TUTORIAL event, with its name under step_name.
		Map<String, String> params = new HashMap<String, String>();
		params.put("step_name", stepName);
		FlurryAgent.logEvent("TUTORIAL", params);
	}

}
