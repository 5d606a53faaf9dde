/*
 * Runs one match of a two-sided token game: it owns the main board, each side's remaining token
 * counts and position flags, the scores, whose turn it is and the current selection. UI calls
 * (pickToken, previewTurn, clickOnCell, confirmPick, ambigClick) and the AI both lead into
 * playTurn, which uses up a token, plays it on the board, queues animations and adds the mover's
 * new lines to their score. Ambiguous lines are then resolved one at a time before nextTurn flips
 * the side, pushes a snapshot into the backup package, starts a background hint search and, when a
 * computer is to move and the game is not paused, starts the AI. One static regular instance and
 * one tutorial instance exist; getInstance returns the tutorial one while a tutorial runs, and
 * renderLock guards every access to the rendering view.
 */
package braredex.game.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import braredex.game.ai.AI;
import braredex.game.ai.ComputationTerminatedException;
import braredex.game.ai.WeightedTurn;
import braredex.game.model.BackupPackage;
import braredex.game.model.Board;
import braredex.game.model.BoardSize;
import braredex.game.model.CellPosition;
import braredex.game.model.ExtendedSituation;
import braredex.game.model.GameMode;
import braredex.game.model.NumberedToken;
import braredex.game.model.PlayerType;
import braredex.game.model.Situation;
import braredex.game.model.Turn;
import braredex.graphics.RenderingView;
import braredex.graphics.UserInputRequestEvent;
import braredex.graphics.UserInputRequestListener;
import braredex.graphics.UserInputRequestType;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.animation.FourInARowAnimation;
import braredex.graphics.animation.TokenPlayedAnimation;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;
import braredex.record.RecordManager;
import braredex.score.AchievementManager;
import braredex.score.Score;

public class GameControl {

	/**
	 * createNewGame and restore replace the regular instance; restore and
	 * createTutorialGameControl set the tutorial instance, which is used while TutorialController
	 * reports a tutorial in progress.
	 */
	private static GameControl instance = null;
	private static GameControl tutorialInstance = null;
	/**
	 * A single-thread executor, so hint searches queued by successive prepareHint calls run one
	 * after another and never in parallel.
	 */
	private static Executor hintExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Incremented by createNewGame and by every resume that was paused; each HintThread passes the
	 * value current at its construction to its AI.
	 */
	private static int sessionID = 0;
	private GameMode mode;
	private boolean ranked;
	private Board board;
	private PlayerType redPlayer, bluePlayer;
	private BoardSize boardSize;
	private String accountName;
	/**
	 * Remaining tokens per value, indexed by value minus one, two of each to start; white tokens
	 * belong to the blue side (positive token values) and black tokens to the red side (negative
	 * values).
	 */
	private int[] blackTokens = { 2, 2, 2, 2, 2, 2 }, whiteTokens = { 2, 2, 2, 2, 2, 2 };
	/**
	 * Per-value flag checked by pickToken when only one token of that value is left: the picked
	 * token's top flag must equal this stored flag.
	 */
	private boolean[] blackTokensPos = { false, false, false, false, false, false }, whiteTokensPos = { true, true, true, true, true, true };
	private int blackScore = 0, whiteScore = 0;
	/**
	 * Starts true, but start() calls nextTurn, which flips it before the first move, so red moves
	 * first.
	 */
	private boolean blueTurn = true;
	private NumberedToken pickedToken = null;
	/**
	 * Every cell position added from board.getRecentLines and from confirmed ambiguous picks, kept
	 * for the whole game and passed to the shape achievement checks.
	 */
	private List<CellPosition> lines = new ArrayList<CellPosition>();
	/**
	 * The ambiguous run currently offered to the player; ambigPicks holds one selected flag per
	 * cell of it.
	 */
	private List<CellPosition> ambigLine;
	private boolean[] ambigPicks;
	private Turn lastPlayedTurn = null;
	private int aiProgress = 0;
	// when turn decomposition shown false -> waiting for click
	private boolean UILock = false;
	private boolean suddenDeathVictory = false;
	// holds true from playTurn(...) until turn has been processed (also after process has been interrupted by suggesting ambiguous lines)
	boolean turnInProgress = false;
	private boolean ambigPickMode = false;
	private List<CellPosition> aiHighlights = new ArrayList<CellPosition>();
	private BackupPackage backupPackage;
	private GameState gameState = GameState.NOT_RUNNIG;
	private boolean hintShown = false;
	private boolean exampleGame = false;
	private boolean egIsBlueHighlighted = false;
	private boolean paused = false;
	private Turn hint;
	private Turn previewedTurn;
	private RenderingView renderingView;
	private List<Turn> threats;
	private final Object renderLock = new Object();

	/**
	 * Used only by restore, which fills every field through restoreInstance.
	 */
	private GameControl() {

	}

	private GameControl(PlayerType blackPlayer, PlayerType whitePlayer, GameMode mode, BoardSize boardSize, boolean ranked, String accountName) {
		this.mode = mode;
		this.ranked = ranked;
		this.board = new Board(mode, boardSize);
		this.board.makeMain();
		redPlayer = blackPlayer;
		bluePlayer = whitePlayer;
		this.accountName = accountName;
		this.boardSize = boardSize;
		// Cases fall through on purpose: SMALL zeroes index 4 and continues into MEDIUM, which
		// zeroes index 5, so SMALL keeps values 1 to 4, MEDIUM 1 to 5 and LARGE all six.
		switch (boardSize) {
		case SMALL:
			whiteTokens[4] = blackTokens[4] = 0;
		case MEDIUM:
			whiteTokens[5] = blackTokens[5] = 0;
			break;
		case LARGE:
		}
		backupPackage = new BackupPackage(mode, ranked, accountName);
	}

	/**
	 * Sums both sides' counts, which is the number of moves left; a new LARGE game gives 24, a
	 * SMALL game 16.
	 */
	public int countRemainingTurns() {
		int count = 0;

		for (int i = 0; i < 6; i++) {
			count += whiteTokens[i] + blackTokens[i];
		}

		return count;
	}

	public static int getSessionID() {
		return sessionID;
	}

	/**
	 * Creates new single instance, which destroys reference to previous one
	 * 
	 * @param blackPlayer
	 * @param whitePlayer
	 * @param mode
	 * @param boardSize
	 * @param ranked
	 * @param accountName
	 * @return
	 */
	public static GameControl createNewGame(PlayerType blackPlayer, PlayerType whitePlayer, GameMode mode, BoardSize boardSize, boolean ranked, String accountName) {
		// The replaced game is paused and detached from its view, so it stops redrawing and
		// nextTurn will not start its AI.
		if (instance != null) {
			instance.paused = true;
			instance.setRenderingView(null);
		}

		instance = new GameControl(blackPlayer, whitePlayer, mode, boardSize, ranked, accountName);

		// destroy running animations - animation player takes time to discover GameControl was replaced
		AnimationPlayer.getInstance().interrupt();

		sessionID++;

		return instance;
	}

	/**
	 * Not stored in either static slot; exampleGame blocks hint searches and makes isHighlightBlue
	 * follow the last played token.
	 */
	public static GameControl createPreviewGameControl(BoardSize size) {
		GameControl gc = new GameControl(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, size, false, "");

		gc.exampleGame = true;

		return gc;
	}

	public static void createTutorialGameControl() {
		tutorialInstance = new GameControl(PlayerType.HUMAN, PlayerType.COMPUTER_VERY_EASY, GameMode.STANDART, BoardSize.SMALL, false, "");
	}

	/**
	 * @return tutorial instance while tutorial is in progress, otherwise the single game control instance (may be null)
	 */
	public static GameControl getInstance() {
		return TutorialController.isInProgress() ? tutorialInstance : instance;
	}

	public static GameControl getNonTutorialInstance() {
		return instance;
	}

	/**
	 * Only marks the regular game as not running; the reference stays, so getNonTutorialInstance
	 * still returns it.
	 */
	public static void clear() {
		if (instance != null) {
			instance.gameState = GameState.NOT_RUNNIG;
		}
	}

	public static void clearTutorialInstance() {
		if (tutorialInstance != null) {
			tutorialInstance.gameState = GameState.NOT_RUNNIG;
			tutorialInstance = null;
		}
	}

	public void setRedPlayer(PlayerType redPlayer) {
		this.redPlayer = redPlayer;
	}

	public void setBluePlayer(PlayerType bluePlayer) {
		this.bluePlayer = bluePlayer;
	}

	public GameMode getMode() {
		return mode;
	}

	public boolean isRanked() {
		return ranked;
	}

	public BoardSize getBoardSize() {
		return boardSize;
	}

	/**
	 * Copies the backup's top snapshot into this object; the token arrays are filled element by
	 * element, so arrays handed out earlier by the getters see the restored values.
	 */
	public void restoreInstance(BackupPackage backupPackage) {
		mode = backupPackage.getMode();
		ranked = backupPackage.isRanked();
		accountName = backupPackage.getAccountName();

		ExtendedSituation backupTop = backupPackage.getLastTurn();

		redPlayer = backupTop.blackPlayer;
		bluePlayer = backupTop.whitePlayer;
		boardSize = backupTop.boardSize;

		// A snapshot with no stored size is treated as LARGE.
		if (boardSize == null) {
			boardSize = BoardSize.LARGE;
		}

		board = new Board(backupTop.getBoard());
		board.makeMain();
		for (int i = 0; i < 6; i++) {
			blackTokens[i] = backupTop.getBlackTokens()[i];
			whiteTokens[i] = backupTop.getWhiteTokens()[i];
			blackTokensPos[i] = backupTop.blackTokenPos[i];
			whiteTokensPos[i] = backupTop.whiteTokenPos[i];
		}
		blueTurn = backupTop.isBlueOnTurn();
		blackScore = backupTop.blackScore;
		whiteScore = backupTop.whiteScore;
		lines = new ArrayList<>(backupTop.lines);
		threats = new ArrayList<>(backupTop.threats);
		gameState = backupTop.gameState;
		// Input is locked whenever a computer is the side to move.
		UILock = !isHumanTurn();
		this.backupPackage = backupPackage;
		// Left paused, so resume must be called before the AI or the hint search starts.
		paused = true; // opened at same state as original GC was before exit
	}

	public static GameControl restore(BackupPackage backupPackage) {
		GameControl gc = new GameControl();

		// Holds the new object's monitor while restoring and persisting, the same monitor nextTurn
		// holds while pushing a snapshot.
		synchronized (gc) {
			gc.restoreInstance(backupPackage);
			SettingsStorage.storeGame(backupPackage);
		}

		if (TutorialController.isInProgress()) {
			tutorialInstance = gc;
		} else {
			instance = gc;
		}

		return gc;
	}

	/**
	 * Pops the latest snapshot, plus one more if that snapshot is not IN_PROGRESS, such as the
	 * final one pushed by endGame. If the side not on turn in the remaining top is a computer and
	 * more than one snapshot is left, another pop returns the human to their own move. The game is
	 * then rebuilt through restore from a copy of the package.
	 */
	public static synchronized void undo() {
		GameControl gc = getInstance();
		BackupPackage backup = gc.getBackupPackage();

		if (backup.canUndo()) {
			ExtendedSituation lastTurn = backup.popTurn();
			// skip unfinished turn
			if (lastTurn.gameState != GameState.IN_PROGRESS) {
				lastTurn = backup.popTurn();
			}
			// in mode human vs computer remove one extra turn
			PlayerType playerWhoUndos = lastTurn.isBlueOnTurn() ? gc.redPlayer : gc.bluePlayer;
			if (playerWhoUndos != PlayerType.HUMAN && backup.getNumTurns() > 1) {
				backup.popTurn();
			}

			// cancel progressing animations
			AnimationPlayer.getInstance().interrupt();

			synchronized (gc.renderLock) {
				gc.paused = true; // userInputListener is blocked and can stop computation

				RenderingView renderingView = gc.renderingView;
				gc.renderingView = null;
				UserInputRequestListener listener = gc.userInputRequestListener;

				// stores backup changes
				backup.spendUndo();

				// creates completely new GC instance for undo
				gc = restore(new BackupPackage(backup));
				// The listener and view move over to the rebuilt game; resume then increments
				// sessionID and starts the AI or the hint for whoever is to move.
				gc.userInputRequestListener = listener;
				gc.renderingView = renderingView;
				gc.fireUserInputRequestEvent(UserInputRequestType.CANCEL_PICK);
				gc.resume();
			}
		}
	}

	/**
	 * Game starts (NEW GAME)
	 */
	public void start() {
		// A turn count of -1 means no move yet, so repeated start calls do nothing after the first
		// move.
		if (board.getNumTurns() == -1) {
			SoundPlayer.playSound("new_game");
			gameState = GameState.IN_PROGRESS;
			RecordManager.clearView();
			nextTurn();
		}
	}

	/**
	 * Attaching a view only forces a redraw; detaching pauses the game and resets AI progress, and
	 * only resume restarts the computation.
	 */
	public void setRenderingView(RenderingView renderingView) {
		// locks for use in all rendering events (relatively frequent calls to GameControl)
		synchronized (renderLock) {
			this.renderingView = renderingView;
		}

		// pause animations in player while no rendering
		AnimationPlayer.getInstance().setPaused(renderingView == null);

		if (renderingView != null) {
			renderChanges();
		} else {
			paused = true;
			aiProgress = 0;
		}
	}

	public int[] getBlackTokens() {
		return blackTokens;
	}

	public Board getBoard() {
		return board;
	}

	public int[] getWhiteTokens() {
		return whiteTokens;
	}

	public boolean[] getBlackTokensPos() {
		return blackTokensPos;
	}

	public boolean[] getWhiteTokensPos() {
		return whiteTokensPos;
	}

	/**
	 * Current situation must be extended as some information is not equal to situation's value (previous turn)
	 * 
	 * @return current situation in extended format
	 */
	public ExtendedSituation getCurrentSituation() {
		// Puts together the current fields; nextTurn, endGame and the animations use it as the
		// snapshot of the game at that moment.
		return new ExtendedSituation(new Board(board), whiteTokens, blackTokens, whiteTokensPos, blackTokensPos, blueTurn, blackScore, whiteScore, pickedToken, lines, threats,
				redPlayer, bluePlayer, gameState, boardSize);
	}

	/**
	 * 
	 * @return true if it is human's turn
	 */
	public boolean isHumanTurn() {
		boolean humanTurn = true;

		if (blueTurn) {
			if (bluePlayer != PlayerType.HUMAN) {
				humanTurn = false;
			}
		} else {
			if (redPlayer != PlayerType.HUMAN) {
				humanTurn = false;
			}
		}

		return humanTurn;
	}

	public void nextTurn() {
		GlobalSettings.getInstance();

		// check for threats for the player to move before switching blue <-> red
		if (board.getNumTurns() >= 0 && mode == GameMode.STANDART) {
			threats = AI.getThreats(getCurrentSituation());
		}

		// Taken before the flip, so it tells whether the side that just moved was human.
		boolean wasHumanTurn = isHumanTurn();

		blueTurn = !blueTurn;

		// saving turn before UI switches in next turn
		synchronized (this) {
			backupPackage.pushTurn(getCurrentSituation());
			storeGamePackage();
		}

		// unlocks at turn start if i am the one to move
		boolean humanToMove = isHumanTurn();
		UILock = !humanToMove;
		turnInProgress = false;

		AnimationPlayer.getInstance().commitAnimations();

		if (threats != null && !threats.isEmpty()) {
			SoundPlayer.playSound("warn");

			// treat pause in graphical animation as sounds only if human move ahead
			if (wasHumanTurn && getAIplayer() == PlayerType.COMPUTER_VERY_EASY) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		if (TutorialController.isInProgress()) {
			TutorialController.getInstance().processTurnPlayed();
		}

		// Runs after the flip so the hint is prepared for the side now to move.
		prepareHint();

		// comuter's turn; the side is taken from before the animations, as a human may already
		// have moved during them
		if (!humanToMove && !paused) {
			startAIcomputation();
		}
	}

	private void storeGamePackage() {
		// Only the registered regular game is persisted; preview and tutorial games are never
		// stored from here.
		if (this == instance) {
			SettingsStorage.storeGame(backupPackage);
		}
	}

	/**
	 * Clears any old hint, then does nothing for example games, a computer to move, ambiguous
	 * picking, or a tutorial not in free play; otherwise a new search is queued on the shared
	 * executor.
	 */
	public void prepareHint() {
		hint = null;
		hintShown = false;

		if (exampleGame || !isHumanTurn() || ambigPickMode) {
			return;
		}

		if (TutorialController.isInProgress() && !TutorialController.getInstance().freePlay()) {
			return;
		}
		hintThread = new HintThread(getCurrentSituation(), this);
		hintExecutor.execute(hintThread);
	}

	/**
	 * Shows hint if there is some and the hint has not been spent yet.
	 */
	public void showHint() {
		if (!isHintSpent()) {
			hintShown = true;

			if (hint != null) {
				SoundPlayer.playSound("hint");
			}

			// Ranked games record the hint as used and persist that, so isHintSpent stays true
			// afterwards.
			if (isRanked()) {
				backupPackage.spendHint();
				storeGamePackage();
			}

			renderChanges();
		}
	}

	public boolean isHintShown() {
		// Even after showHint, the hint counts as shown only while a human is to move and no
		// ambiguous pick is open.
		return hintShown && isHumanTurn() && !ambigPickMode;
	}

	public boolean isHintSpent() {
		return backupPackage.isHintUsed();
	}

	/**
	 * Ignored during ambiguous picking, while input is locked, or when the game is not running. A
	 * token of the other side, or the one already picked, goes to clickOutside. With one token of
	 * a value left, the picked face must match the stored flag: whiteTokens[2] = 1 with
	 * whiteTokensPos[2] = true rejects a token whose top is false.
	 */
	public void pickToken(NumberedToken tkn) {
		if (ambigPickMode || UILock || gameState != GameState.IN_PROGRESS) {
			return;
		}

		if (tkn.blue != blueTurn) {
			clickOutside();
		} else if (tkn.equals(pickedToken)) {
			clickOutside();
		} else {

			int val = tkn.val - 1;

			if (tkn.blue) {
				if (whiteTokens[val] == 0 || (whiteTokens[val] == 1 && !(whiteTokensPos[val] == tkn.top))) {
					clickOutside();
					return;
				}
			} else {
				if (blackTokens[val] == 0 || (blackTokens[val] == 1 && !(blackTokensPos[val] == tkn.top))) {
					clickOutside();
					return;
				}
			}

			pickedToken = tkn;

			SoundPlayer.playSound("click");

			renderChanges();
		}

	}

	/**
	 * Returns true only when every count on both sides is zero; any remaining token returns false.
	 */
	private boolean tokensDepleted() {
		boolean depleted = false;

		for (int i = 0; i < 6; i++) {
			if (whiteTokens[i] > 0) {
				return depleted;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (blackTokens[i] > 0) {
				return depleted;
			}
		}

		return true;
	}

	public void playTurn(Turn turn) {
		playTurn(turn, null);
	}

	/**
	 * Sets turnInProgress and locks the view, then stops the hint search, updates token counts,
	 * plays the move, and either ends the game or moves on to ambiguous picking or the next turn.
	 */
	public void playTurn(Turn turn, List<List<CellPosition>> ambigPicks) {

		turnInProgress = true;
		egIsBlueHighlighted = turn.token > 0;

		synchronized (renderLock) {
			if (renderingView != null) {
				renderingView.finishPreviousCallbacks();
				renderingView.setLocked(true);
			}
		}

		previewedTurn = null;
		hint = null;
		// Cancels the pending hint search, since its result would be for the board before this
		// move.
		if (hintThread != null) {
			hintThread.terminateAI();
		}
		setAiProgress(0);

		if (isHumanTurn()) {

			// A second call while input is already locked returns here, so one human move is
			// processed only once.
			if (!UILock) {
				UILock = true;
			} else {
				return;
			}

			board.setAutoPick(false);

			int val;
			boolean pos;

			// The stored flag is the opposite of the picked token's top flag: playing the top
			// token of value 3 stores false, so the last value-3 token must then be picked with
			// top false.
			if (pickedToken != null) {
				val = pickedToken.val - 1;
				if (!pickedToken.top) {
					pos = true;
				} else {
					pos = false;
				}
			} else {
				// Without a picked token the value comes from the turn, whose sign only marks the
				// side: token -3 uses index 2 of the black counts.
				val = Math.abs(turn.token) - 1;
				pos = true;
			}

			if (turn.token > 0) {
				whiteTokens[val]--;
				whiteTokensPos[val] = pos;
			} else {
				blackTokens[val]--;
				blackTokensPos[val] = pos;
			}

		} else {
			PlayerType ai;
			if (blueTurn) {
				ai = bluePlayer;
			} else {
				ai = redPlayer;
			}

			// AI might pick ambig lines very fast -> need simulation of those picks for sounds to play in proper time to look nice
			board.setAutoPick(true, ai == PlayerType.COMPUTER_VERY_EASY || ai == PlayerType.COMPUTER_EASY || ai == PlayerType.COMPUTER_NORMAL);

			// For computer moves only the count of the side on turn drops; the position flags stay
			// as they are.
			int[] moverTokens = blueTurn ? this.whiteTokens : this.blackTokens;
			moverTokens[Math.abs(turn.token) - 1]--;
		}

		// The board counts -1 before the first move, so the first move is reported as number 1.
		RecordManager.reportTurn(turn, board.getNumTurns() + 2);

		pickedToken = null;

		// Queued before the board changes, with a situation whose counts already include this
		// move.
		AnimationPlayer.getInstance().enqueueAnimation(new TokenPlayedAnimation(turn, getCurrentSituation()));

		threats = null;

		// Copy of the board before the move, used by the line animation to show what changed.
		Board stateBefore = new Board(board);

		// Holds the board monitor that HintThread takes when comparing its snapshot, so the check
		// never sees a half-played board.
		synchronized (board) {
			board.playTurn(turn);
		}
		lastPlayedTurn = turn;

		List<CellPosition> recentLines = board.getRecentLines();

		if (!recentLines.isEmpty()) {
			AnimationPlayer.getInstance().enqueueAnimation(new FourInARowAnimation(getCurrentSituation(), stateBefore, recentLines));
		}

		// The lines made by this move count for the side that played it, which is still the side
		// on turn here.
		if (blueTurn) {
			whiteScore += board.getNumQuarts();
		} else {
			blackScore += board.getNumQuarts();
		}

		lines.addAll(recentLines);

		// Four or more lines from a single move end the game at once for the mover, except in
		// FORTIFY mode.
		if (board.getNumQuarts() >= 4 && mode != GameMode.FORTIFY) {
			gameState = blueTurn ? GameState.BLUE_WON : GameState.RED_WON;
			suddenDeathVictory = true;

			// unlock achievements
			if (canUnlockAchievements()) {
				AchievementManager.checkForShapeAchievements(lines);
				AchievementManager.checkForSpecialSuddenDeathAchievements(board.getNumQuarts());
			}

			endGame();
		} else {
			// ambig picks come from UI and represents choice made by user which one 4-in-rows blong to him
			if (ambigPicks != null && !ambigPicks.isEmpty()) {
				// Every pick group from the caller is confirmed with all its cells selected and
				// without moving on; the board's ambiguous list is then emptied, so
				// processNextAmbigLine goes straight to the next turn.
				for (List<CellPosition> ambigPick : ambigPicks) {
					this.ambigPicks = new boolean[ambigPick.size()];
					Arrays.fill(this.ambigPicks, true);
					confirmAmbigPick(ambigPick, false);
				}
				board.getAmbigLines().clear();
			}

			processNextAmbigLine();
		}
	}

	public boolean isTurnInProgress() {
		return turnInProgress;
	}

	/**
	 * Takes the last ambiguous run from the board, enters pick mode with no cells selected and
	 * returns, leaving the turn open until confirmPick. With none left it checks shape
	 * achievements and then ends the game if both sides have no tokens left, with equal scores a
	 * draw, or calls nextTurn.
	 */
	private void processNextAmbigLine() {
		if (!board.getAmbigLines().isEmpty()) {
			AnimationPlayer.getInstance().commitAnimations();
			ambigLine = board.getAmbigLines().remove(board.getAmbigLines().size() - 1);
			ambigPickMode = true;
			ambigPicks = new boolean[ambigLine.size()];

			if (TutorialController.isInProgress() && isHumanTurn()) {
				TutorialController.getInstance().processAmbigPicking(false);
			}
		} else {
			ambigPickMode = false;

			if (canUnlockAchievements()) {
				AchievementManager.checkForShapeAchievements(lines);
			}

			if (tokensDepleted()) {
				if (whiteScore > blackScore) {
					gameState = GameState.BLUE_WON;
				} else if (blackScore > whiteScore) {
					gameState = GameState.RED_WON;
				} else {
					gameState = GameState.DRAW;
				}
				endGame();
			} else {
				nextTurn();
			}
		}
	}

	/**
	 * Each unbroken run of selected cells must have a length divisible by 4, and the runs together
	 * must give size/4 lines. For a run of 5, TTTTF and FTTTT pass, TTTFT fails (runs of 3 and 1);
	 * for 8 cells, all selected gives 8/4 = 2 lines and passes.
	 */
	private void checkAmbigPickValidity() {
		int count = 0;
		int quartsCount = 0;
		boolean valid = true;

		for (int i = 0; i < ambigLine.size(); i++) {
			if (ambigPicks[i]) {
				count++;
			} else {
				if (count % 4 != 0) {
					valid = false;
				}

				quartsCount += count / 4;
				count = 0;
			}
		}

		if (count % 4 != 0) {
			valid = false;
		}

		quartsCount += count / 4;

		if (valid && quartsCount != ambigLine.size() / 4) {
			valid = false;
		}

		if (valid) {
			fireUserInputRequestEvent(blueTurn ? UserInputRequestType.CONFIRM_PICK_BLUE : UserInputRequestType.CONFIRM_PICK_RED);
		} else {
			fireUserInputRequestEvent(UserInputRequestType.CANCEL_PICK);
		}

		if (TutorialController.isInProgress()) {
			TutorialController.getInstance().processAmbigPicking(valid);
		}
	}

	/**
	 * Finishes the open ambiguous pick if there is one, otherwise plays the turn previously set by
	 * previewTurn.
	 */
	public void confirmPick() {
		// note that pick confirmation is treated here like human move --> it can originate only from UI button
		if (ambigPickMode) {
			confirmAmbigPick(ambigLine, true);
		} else {
			playTurn(previewedTurn);
		}
	}

	/**
	 * The line direction comes from the first two cells, e.g. (2,3) then (3,4) gives (1,1), and
	 * every selected cell is fortified along it. Each selected cell starts a line of four whose
	 * first and fourth cells are recorded: for FTTTT, j goes 0, 1, 5 and records cells 1 and 4.
	 */
	private void confirmAmbigPick(List<CellPosition> ambigLine, boolean checkNext) {
		Board stateBefore = new Board(board);
		int rowDiff = ambigLine.get(1).row - ambigLine.get(0).row;
		int colDiff = ambigLine.get(1).col - ambigLine.get(0).col;

		for (int i = 0; i < ambigLine.size(); i++) {
			if (ambigPicks[i]) {
				board.getCell(ambigLine.get(i).row, ambigLine.get(i).col).fortify(rowDiff, colDiff);
			}
		}

		int j = 0;
		ArrayList<CellPosition> recentLines = new ArrayList<>();
		while (j < ambigLine.size()) {
			if (ambigPicks[j]) {
				recentLines.add(new CellPosition(ambigLine.get(j).row, ambigLine.get(j).col));
				recentLines.add(new CellPosition(ambigLine.get(j + 3).row, ambigLine.get(j + 3).col));
				j += 4;
			} else {
				j++;
			}
		}

		// Captured before the score is added, so the animation's situation still shows the old
		// score.
		ExtendedSituation sit = getCurrentSituation();

		// Adds size/4 lines to the side on turn, whichever cells were selected.
		if (blueTurn) {
			whiteScore += ambigLine.size() / 4;
		} else {
			blackScore += ambigLine.size() / 4;
		}

		ambigLine.clear();

		AnimationPlayer.getInstance().enqueueAnimation(new FourInARowAnimation(sit, stateBefore, recentLines));
		lines.addAll(recentLines);

		if (checkNext) {
			processNextAmbigLine();
		}
	}

	/**
	 * A click with a picked token builds a turn whose value is positive for blue and negative for
	 * red and plays it at once if the board accepts it; without a picked token, a click during
	 * ambiguous picking toggles a cell.
	 */
	public void clickOnCell(CellPosition pos) {
		if (gameState == GameState.IN_PROGRESS) {
			if (pickedToken != null) {
				int sgn;

				if (pickedToken.blue) {
					sgn = 1;
				} else {
					sgn = -1;
				}

				Turn turn = new Turn(pos.row, pos.col, pickedToken.val * sgn);

				if (board.checkTurnValidity(turn) == Board.CORRECT_TURN) {
					playTurn(turn);
				} else {
					clickOutside();
				}
			} else if (ambigPickMode) {
				ambigClick(pos);
			}
		}
	}

	/**
	 * Acts only when a token is picked and a preview is set, and then clears just the preview.
	 */
	public void clickOutside() {
		if (pickedToken != null && previewedTurn != null) {
			clearTurnPreview();
			SoundPlayer.playSound("click");
			renderChanges();
		}
	}

	public void clearTurnPreview() {
		previewedTurn = null;

		if (GlobalSettings.getInstance().isConfirmWithButtonEnabled()) {
			fireUserInputRequestEvent(UserInputRequestType.CANCEL_PICK);
		}
	}

	public Turn getPreviewedTurn() {
		return previewedTurn;
	}

	/**
	 * Ignored while input is locked; otherwise stores the turn for confirmPick and, with the
	 * confirm button enabled, asks for the colour of the side to move.
	 */
	public void previewTurn(Turn turn) {
		if (UILock) {
			return;
		}

		previewedTurn = turn;

		if (GlobalSettings.getInstance().isConfirmWithButtonEnabled()) {
			fireUserInputRequestEvent(blueTurn ? UserInputRequestType.CONFIRM_PICK_BLUE : UserInputRequestType.CONFIRM_PICK_RED);
		}

		PlayerType otherPlayer;

		if (blueTurn) {
			otherPlayer = redPlayer;
		} else {
			otherPlayer = bluePlayer;
		}

		// only try to precompute soon enough (if there are not too many possible moves in the game) and only if it doesn't cause ambig picking
		if (isHumanTurn() && otherPlayer != PlayerType.HUMAN && otherPlayer != PlayerType.COMPUTER_EASY && otherPlayer != PlayerType.COMPUTER_NORMAL
				&& board.getNumTurns() < board.getMaxTurns() - 2) {
			Board boardCopy = new Board(board);

			boardCopy.playTurn(turn);

			if (boardCopy.getAmbigLines().isEmpty()) { // doesnt precompute if causes ambig moves
				// Opponent to move, with the previewed token taken from the mover's counts inside
				// the situation so it matches the board copy.
				Situation sit = new Situation(boardCopy, whiteTokens, blackTokens, !blueTurn);

				byte[] moverTokens = blueTurn ? sit.getWhiteTokens() : sit.getBlackTokens();

				// need to update situation to match the preview turn
				moverTokens[Math.abs(turn.token) - 1]--;

				AI.precomputeTurn(sit, otherPlayer, this, turn);
			}
		}
	}

	public NumberedToken getPickedToken() {
		return pickedToken;
	}

	public List<CellPosition> getAmbigLine() {
		return ambigLine;
	}

	public boolean isAmbigPickMode() {
		return ambigPickMode;
	}

	public boolean[] getAmbigPicks() {
		return ambigPicks;
	}

	private UserInputRequestListener userInputRequestListener;

	public void setUserInputRequestListener(UserInputRequestListener userInputRequestListener) {
		this.userInputRequestListener = userInputRequestListener;
	}

	/**
	 * Redraws even when no listener is set.
	 */
	private void fireUserInputRequestEvent(UserInputRequestType type) {
		if (userInputRequestListener != null) {
			userInputRequestListener.userInputRequested(new UserInputRequestEvent(type));
		}
		renderChanges();
	}

	public GameState getGameState() {
		return gameState;
	}

	public List<CellPosition> getAIHighlights() {
		return aiHighlights;
	}

	private void renderChanges() {
		synchronized (renderLock) {
			if (renderingView != null) {
				renderingView.forceRedraw();
			}
		}
	}

	/**
	 * Finds the cell by list equality; the click sound plays even for cells outside the run, which
	 * change nothing.
	 */
	public void ambigClick(CellPosition pos) {
		int i = ambigLine.indexOf(pos);

		SoundPlayer.playSound("click");

		if (i >= 0) {
			ambigPicks[i] = !ambigPicks[i];
			renderChanges();
			checkAmbigPickValidity();
		}
	}

	public int getAiProgress() {
		return aiProgress;
	}

	/**
	 * Ignored while a human is to move, so progress updates only come through on computer turns.
	 */
	public void setAiProgress(int aiProgress) {
		if (isHumanTurn()) {
			return;
		}

		this.aiProgress = aiProgress;

		if (renderingView != null) {
			renderChanges();
		}
	}

	public boolean isHumanWinner() {
		return (gameState == GameState.BLUE_WON && bluePlayer == PlayerType.HUMAN) || (gameState == GameState.RED_WON && redPlayer == PlayerType.HUMAN);
	}

	/**
	 * Achievements depend on the match: two humans record a buddy game; with one human,
	 * computerScore is the non-human side's score, whiteScore when red is human.
	 */
	private void endGame() {
		if (redPlayer == PlayerType.HUMAN && bluePlayer == PlayerType.HUMAN) {
			AchievementManager.playedWithBuddy();
		} else if (redPlayer == PlayerType.HUMAN || bluePlayer == PlayerType.HUMAN) {
			int computerScore = redPlayer == PlayerType.HUMAN ? whiteScore : blackScore;
			AchievementManager.checkForEndGameAchievements(getAIplayer(), getRankedResult(), isSuddenDeathVictory(), computerScore);
		}

		AnimationPlayer.getInstance().commitAnimations();

		if (isHumanWinner()) {
			SoundPlayer.playSound("win");
		} else if (gameState == GameState.DRAW) {
			SoundPlayer.playSound("tie");
		} else {
			SoundPlayer.playSound("loss");
		}

		// The final snapshot has a finished game state, which undo skips when it pops.
		backupPackage.pushTurn(getCurrentSituation());
		turnInProgress = false;

		fireUserInputRequestEvent(UserInputRequestType.END_OF_GAME);

		if (TutorialController.isInProgress()) {
			TutorialController.getInstance().processGameEnd(gameState, suddenDeathVictory);
		}

		hintShown = false;
	}

	/**
	 * Searches for a hint on the hint executor thread using an AI of type COMPUTER_HINT built from
	 * the snapshot taken at prepareHint.
	 */
	class HintThread implements Runnable {
		private Situation situation;
		private GameControl gc;
		private AI ai;

		public HintThread(Situation situation, GameControl gc) {
			this.situation = situation;
			this.gc = gc;
			ai = new AI(situation, PlayerType.COMPUTER_HINT, gc, false, sessionID);
		}

		@Override
		public void run() {
			WeightedTurn turn;
			try {
				// A terminated search, as requested by playTurn, ends quietly without setting a
				// hint.
				turn = ai.getTurn(situation, 1);
			} catch (ComputationTerminatedException e) {
				return;
			}

			synchronized (gc.getBoard()) {
				// The result is kept only if the live board still equals the snapshot, so a search
				// that finished after a move was played is discarded.
				if (turn != null && situation.getBoard().equals(gc.getBoard())) {
					setHint(turn.getTurn());
				}
			}
		}

		public void terminateAI() {
			if (ai != null) {
				ai.terminate();
			}
		}
	}

	HintThread hintThread;

	public PlayerType getRedPlayer() {
		return redPlayer;
	}

	public PlayerType getBluePlayer() {
		return bluePlayer;
	}

	/**
	 * Seen from the human's side when blue is human; in every other case from red's side.
	 */
	public int getPlayerScoreDiff() {
		return bluePlayer == PlayerType.HUMAN ? whiteScore - blackScore : blackScore - whiteScore;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * Acts only when paused: increments sessionID, starts the AI if a computer is to move,
	 * prepares the hint, then unpauses.
	 */
	public void resume() {
		if (paused) {
			sessionID++;
			if (!isHumanTurn()) {
				startAIcomputation();
			}
			prepareHint();
			paused = false;
		}
	}

	public void startAIcomputation() {
		// During a tutorial the AI moves only while the tutorial allows it.
		if (!TutorialController.isInProgress() || TutorialController.getInstance().isAIenabled()) {
			AI.playTurn(getCurrentSituation(), blueTurn ? bluePlayer : redPlayer, this, lastPlayedTurn);
		}
	}

	public Turn getLastPlayedTurn() {
		return lastPlayedTurn;
	}

	public BackupPackage getBackupPackage() {
		return backupPackage;
	}

	public int getUndosLeft() {
		return backupPackage.getUndosLeft();
	}

	public boolean isSuddenDeathVictory() {
		return suddenDeathVictory;
	}

	/**
	 * Can be called from the hint executor thread; sound and redraw happen only if the player has
	 * already asked for the hint.
	 */
	public void setHint(Turn hint) {
		this.hint = hint;

		if (isHintShown()) {
			SoundPlayer.playSound("hint");
			renderChanges();
		}
	}

	public Turn getHint() {
		return hint;
	}

	public Score.Result getRankedResult() {
		return isHumanWinner() ? Score.Result.WIN : gameState == GameState.DRAW ? Score.Result.DRAW : Score.Result.LOSS;
	}

	/**
	 * 
	 * @return player currently controlled by AI or null if no AI plays
	 */
	public PlayerType getAIplayer() {
		// When both sides are computers, the blue player is returned.
		return bluePlayer != PlayerType.HUMAN ? bluePlayer : redPlayer != PlayerType.HUMAN ? redPlayer : null;
	}

	public boolean isHumanVsComputerMatch() {
		return (bluePlayer == PlayerType.HUMAN && redPlayer != PlayerType.HUMAN) || (bluePlayer != PlayerType.HUMAN && redPlayer == PlayerType.HUMAN);
	}

	/**
	 * 
	 * @return true if it is human's turn, there is an AI opponent and an account name is set
	 */
	public boolean canUnlockAchievements() {
		// Called after a move but before nextTurn flips the side, so the human check here refers
		// to the side that just moved.
		return isHumanTurn() && getAIplayer() != null && !accountName.equals("");
	}

	/**
	 * 
	 * @return true if game runs (is not paused and gameState is IN_PROGRESS)
	 */
	public boolean isRunning() {
		return !paused && gameState == GameState.IN_PROGRESS;
	}

	public boolean isHighlightBlue() {
		// In an example game the highlight follows the sign of the last played token, positive
		// meaning blue.
		return exampleGame ? egIsBlueHighlighted : blueTurn;
	}
}
