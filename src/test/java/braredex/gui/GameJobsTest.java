/*
 * Plays games on the game screen through AppTestSupport's touch helpers, then checks controller
 * state, board cells and visible views. start launches a game and caches the activity, its
 * GameView and the GameControl singleton in fields that the tests and helpers read. legalTurn and
 * pickAmbiguousRun choose moves from the controller's own state, so a whole game can run without a
 * script. Several tests seed cells through getBoard() before the first move to set up scoring,
 * sudden-death and end-of-tokens positions, and others render into bitmaps to check drawing. The
 * qualifiers fix a 360 by 640 dp screen at xhdpi, and native graphics mode makes pixel reads
 * return what was drawn.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.Board;
import braredex.game.model.BoardSize;
import braredex.game.model.CellPosition;
import braredex.game.model.ExtendedSituation;
import braredex.game.model.GameMode;
import braredex.game.model.NumberedToken;
import braredex.game.model.PlayerType;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.graphics.animation.TokenPlayedAnimation;
import braredex.graphics.utilities.Rectangle;
import braredex.platformSpecific.EndGameStrings;
import braredex.platformSpecific.GraphicsAdapter;

/** Playing by touch on the game screen, as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
	/**
	 * Set by start; the test that starts a fresh process sets game and gc again from the reopened
	 * screen.
	 */
	private GameActivity game;
	private GameView view;
	private GameControl gc;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	/**
	 * Must run before any helper that uses the fields, because every one of them reads game, view
	 * or gc.
	 */
	private void start(PlayerType red, PlayerType blue, GameMode mode, BoardSize size) {
		game = AppTestSupport.startGame(red, blue, mode, size, false, "");
		view = (GameView) game.findViewById(R.id.gameView);
		gc = GameControl.getInstance();
	}

	/** The mover's highest token on the first cell where it is legal. */
	private Turn legalTurn() {
		boolean blue = gc.getCurrentSituation().isBlueOnTurn();
		// tokens[v-1] holds how many tokens of value v the mover still has; blue reads the white
		// pad and red the black pad.
		int[] tokens = blue ? gc.getWhiteTokens() : gc.getBlackTokens();
		int val = 6;
		// Steps down from 6 to the highest value still held. The mover needs at least one token
		// left, or val falls to 0 and tokens[-1] throws.
		while (tokens[val - 1] == 0) {
			val--;
		}
		Board board = gc.getBoard();
		// Scans row by row from (0, 0) and returns the first cell the board accepts; the sign of
		// the token gives its colour, positive for blue.
		for (int row = 0; row < board.getBoardSize(); row++) {
			for (int col = 0; col < board.getBoardSize(); col++) {
				Turn turn = new Turn(row, col, blue ? val : -val);
				if (board.checkTurnValidity(turn) == Board.CORRECT_TURN) {
					return turn;
				}
			}
		}
		// Reached only when no cell takes the highest token, because lower values are never tried.
		throw new AssertionError("no legal turn");
	}

	private void play(Turn turn) throws InterruptedException {
		AppTestSupport.playByTouch(game, turn.token, turn.row, turn.col);
	}

	/** Ticks the first cells of the pending run, as many as its quartets need, and confirms. */
	private void pickAmbiguousRun() throws InterruptedException {
		List<CellPosition> line = gc.getAmbigLine();
		// Rounds the count down to a multiple of four: a run of 6 cells gets 4 ticks and a run of
		// 9 gets 8.
		for (int i = 0; i < line.size() / 4 * 4; i++) {
			AppTestSupport.tap(view, view.getGameRenderer().getCellBounds(line.get(i).row, line.get(i).col));
		}
		// Only the confirm button of the player on turn is expected to show.
		View confirm = game.findViewById(gc.getCurrentSituation().isBlueOnTurn() ? R.id.confirmBlueBtn : R.id.confirmRedBtn);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		AppTestSupport.waitForHumanTurn();
	}

	@Test
	public void humanAgainstHumanPlaysToTheEndByTouch() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		// Each round plays a legal turn, checks that its token landed and that the remaining-turn
		// count dropped by one, then settles every pending ambiguous run, since one turn can leave
		// several in a row.
		while (gc.getGameState() == GameState.IN_PROGRESS) {
			Turn turn = legalTurn();
			int left = gc.countRemainingTurns();
			play(turn);
			assertEquals(turn.token, gc.getBoard().getCell(turn.row, turn.col).getNumToken());
			assertEquals(left - 1, gc.countRemainingTurns());
			while (gc.isAmbigPickMode()) {
				pickAmbiguousRun();
			}
		}
		AppTestSupport.waitForEnd(game);
		int red = gc.getCurrentSituation().blackScore, blue = gc.getCurrentSituation().whiteScore;
		// A sudden-death win stops the game with turns left, so the remaining-turn count and the
		// score comparison apply only otherwise.
		if (!gc.isSuddenDeathVictory()) {
			assertEquals(0, gc.countRemainingTurns());
			// Red's score is blackScore and blue's is whiteScore; equal scores must give DRAW.
			assertEquals(red > blue ? GameState.RED_WON : blue > red ? GameState.BLUE_WON : GameState.DRAW, gc.getGameState());
		}
		TextView caption = (TextView) game.findViewById(R.id.winnerCaption);
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(EndGameStrings.getString(gc.getGameState()), caption.getText().toString());
		View ok = game.findViewById(R.id.okButton);
		assertEquals(View.VISIBLE, ok.getVisibility());
		// OK must close the screen, set the state to NOT_RUNNIG and clear the "_game" entry in the
		// "MainMenuActivity" preferences.
		ok.performClick();
		assertTrue(game.isFinishing());
		assertEquals(GameState.NOT_RUNNIG, gc.getGameState());
		assertEquals("", game.getSharedPreferences("MainMenuActivity", 0).getString("_game", ""));
	}

	@Test
	public void everyComputerLevelAnswersWithALegalTurn() throws Exception {
		// Each computer level gets a new game, and the game before it is finished at the end of
		// the loop.
		for (PlayerType level : new PlayerType[] {PlayerType.COMPUTER_VERY_EASY, PlayerType.COMPUTER_EASY,
				PlayerType.COMPUTER_NORMAL, PlayerType.COMPUTER_HARD, PlayerType.COMPUTER_VERY_HARD}) {
			start(PlayerType.HUMAN, level, GameMode.STANDART, BoardSize.SMALL);
			// Red opens with its 4 in the middle cell; waitForHumanTurn then lets the computer
			// reply.
			play(new Turn(5, 5, -4));
			AppTestSupport.waitForHumanTurn();
			// One blue token stands on the board and is gone from blue's pad.
			assertEquals(1, gc.getBoard().getNumTurns());
			assertEquals(7, gc.getCurrentSituation().countRemainingTurns() - 7);
			Turn answer = gc.getLastPlayedTurn();
			// The reply must be blue, so its token is positive.
			assertTrue(answer.token > 0);
			assertEquals(answer.token, gc.getBoard().getCell(answer.row, answer.col).getNumToken());
			game.finish();
		}
	}

	@Test
	public void invalidTargetIsMarkedAndTheConfirmButtonPlaysWhenSet() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		// The setting is turned on only after red's opening, so that opening is still played with
		// a plain second touch.
		play(new Turn(5, 5, -4));
		GlobalSettings.getInstance().setConfirmWithButtonEnabled(true);
		GameRenderer renderer = view.getGameRenderer();
		// Blue's 1 next to nothing of its own, on a red cell of value 4: too weak to overtake it.
		AppTestSupport.tap(view, renderer.getNumTknBounds(new NumberedToken(true, 1, true)));
		AppTestSupport.tap(view, renderer.getCellBounds(1, 1));
		assertNull(gc.getPreviewedTurn());
		// A second touch on the rejected cell still places nothing.
		AppTestSupport.tap(view, renderer.getCellBounds(1, 1));
		assertEquals(0, gc.getBoard().getCell(1, 1).getNumToken());

		// A legal cell is previewed; with the setting, a second touch does not play it, the button does.
		AppTestSupport.tap(view, renderer.getCellBounds(0, 0));
		AppTestSupport.tap(view, renderer.getCellBounds(0, 0));
		// The preview holds blue's 1 even though the token was picked before the rejected cell, so
		// the pick outlives the rejected touches.
		assertEquals(new Turn(0, 0, 1), gc.getPreviewedTurn());
		assertEquals(0, gc.getBoard().getCell(0, 0).getNumToken());
		View confirm = game.findViewById(R.id.confirmBlueBtn);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		AppTestSupport.waitForHumanTurn();
		assertEquals(1, gc.getBoard().getCell(0, 0).getNumToken());
		// The confirm button hides again once the turn is played.
		assertEquals(View.GONE, confirm.getVisibility());
	}

	@Test
	public void aPadTokenIsPickedAcrossItsFace() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		// Red moves first; its 2 is touched near its lower right corner.
		Rectangle slot = view.getGameRenderer().getNumTknBounds(new NumberedToken(false, 2, true));
		// A zero-size rectangle marks a point 3 pixels inside the lower right corner, so the hit
		// test must reach the edge of the token's face.
		AppTestSupport.tap(view, new Rectangle(slot.getXMax() - 3, slot.getYMax() - 3, 0, 0));
		NumberedToken picked = gc.getCurrentSituation().pickedToken;
		assertEquals(2, picked.val);
		assertFalse(picked.blue);

		// Laid out across, the pads stand beside the board and their values run downwards.
		GameRenderer renderer = view.getGameRenderer();
		// Swapping height and width lays the renderer out across the screen without a new
		// activity.
		renderer.setScreenSize(view.getHeight(), view.getWidth(), 0, false, BoardSize.SMALL);
		slot = renderer.getNumTknBounds(new NumberedToken(true, 4, false));
		// The centre of the token's bounds must hit the same token, so drawing bounds and the hit
		// test agree in this layout.
		NumberedToken hit = renderer.getNumTokenAtPoint(slot.x + slot.width / 2, slot.y + slot.height / 2);
		assertEquals(4, hit.val);
		assertTrue(hit.blue);
		assertFalse(hit.top);
	}

	@Test
	public void thePreviewLayoutDrawsAndSharesAfterTheImagesWereReleased() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		GameRenderer renderer = view.getGameRenderer();
		// Images are released first, so drawing and the screenshot below must work without them.
		renderer.recycleImages();
		// An example screen lays the shared renderer out as a preview, a little taller than wide.
		int height = Math.round(view.getWidth() * 20 / 19f);
		renderer.setScreenSize(view.getWidth(), height, 0, true, BoardSize.SMALL);
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
		renderer.render(new GraphicsAdapter(new Canvas(frame)));
		assertNotNull(renderer.createFinalScreenshot("", game.getResources()));
	}

	@Test
	public void ambiguousRunIsFortifiedByTheTickedCells() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		// Red and blue take turns, red first, so red plays the fifth turn, which leaves red a
		// pending run of six cells.
		for (Turn turn : new Turn[] {new Turn(5, 5, -4), new Turn(5, 4, 2), new Turn(6, 6, -3), new Turn(4, 1, 2), new Turn(7, 4, -2)}) {
			play(turn);
		}
		assertTrue(gc.isAmbigPickMode());
		List<CellPosition> line = gc.getAmbigLine();
		assertEquals(6, line.size());
		View confirm = game.findViewById(R.id.confirmRedBtn);
		// Five ticked cells are no quartet: no confirm button.
		for (int i = 0; i < 5; i++) {
			AppTestSupport.tap(view, view.getGameRenderer().getCellBounds(line.get(i).row, line.get(i).col));
		}
		assertEquals(View.GONE, confirm.getVisibility());
		CellPosition first = line.get(0), fifth = line.get(4);
		// A second tap on the first cell unticks it, which leaves cells two to five ticked: one
		// quartet, so the button shows.
		AppTestSupport.tap(view, view.getGameRenderer().getCellBounds(first.row, first.col));
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		AppTestSupport.waitForHumanTurn();
		// One quartet gives red 1 point; the fifth cell was ticked and is fortified, while the
		// unticked first cell is not.
		assertEquals(1, gc.getCurrentSituation().blackScore);
		assertFalse(gc.getBoard().getCell(first.row, first.col).isFortified());
		assertTrue(gc.getBoard().getCell(fifth.row, fifth.col).isFortified());
		assertTrue(gc.getCurrentSituation().isBlueOnTurn());
	}

	@Test
	public void hintNumbersAndUndoAgainstTheComputer() throws Exception {
		start(PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameMode.STANDART, BoardSize.SMALL);
		// Polls for up to 60000 ms until a hint exists, since help is pressed only after that.
		AppTestSupport.waitFor(() -> gc.getHint() != null, 60000);
		game.findViewById(R.id.helpButton).performClick();
		assertTrue(gc.isHintShown());
		assertTrue(gc.getBoard().checkTurnValidity(gc.getHint()) == Board.CORRECT_TURN);

		// Each press flips the setting, so two presses bring it back to off.
		game.findViewById(R.id.numButton).performClick();
		assertTrue(GlobalSettings.getInstance().isNumsShown());
		game.findViewById(R.id.numButton).performClick();
		assertFalse(GlobalSettings.getInstance().isNumsShown());

		play(new Turn(5, 5, -4));
		AppTestSupport.waitForHumanTurn();
		assertEquals(1, gc.getBoard().getNumTurns());
		// Against the computer one undo takes back both turns.
		game.findViewById(R.id.undoButton).performClick();
		// The singleton is fetched again after undo, so the checks read the instance that is
		// current now.
		gc = GameControl.getInstance();
		// getNumTurns is the index of the last turn: two tokens gave 1 above, and an empty board
		// gives -1.
		assertEquals(-1, gc.getBoard().getNumTurns());
		assertEquals(16, gc.countRemainingTurns());
		assertTrue(gc.isHumanTurn());
	}

	/** The first turn of a game makes no quartet; two turns away from the middle open it. */
	private void openingWithTwos() throws InterruptedException {
		// Both twos stand on the top and bottom edges of the middle column, away from the seeded
		// cells.
		play(new Turn(10, 5, -2));
		play(new Turn(0, 5, 2));
	}

	@Test
	public void suddenDeathEndsTheGameAtOnceExceptInFortification() throws Exception {
		for (GameMode mode : new GameMode[] {GameMode.STANDART, GameMode.FORTIFY}) {
			start(PlayerType.HUMAN, PlayerType.HUMAN, mode, BoardSize.SMALL);
			// Four red diagonals of three wait for their fourth cell around (5, 5); a red 1 there
			// spreads to all four corners at once.
			for (int i = 1; i <= 3; i++) {
				// Puts red 1s directly at (i, i), (i, 10-i), (10-i, i) and (10-i, 10-i) for i from
				// 1 to 3, without playing turns.
				for (int[] cell : new int[][] {{i, i}, {i, 10 - i}, {10 - i, i}, {10 - i, 10 - i}}) {
					gc.getBoard().getCell(cell[0], cell[1]).addValue((byte) -1);
				}
			}
			openingWithTwos();
			play(new Turn(5, 5, -1));
			// Red's 1 in the middle scores four quartets at once.
			assertEquals(4, gc.getCurrentSituation().blackScore);
			// In STANDART that ends the game at once as a sudden-death win for red; in FORTIFY the
			// game goes on.
			if (mode == GameMode.STANDART) {
				assertEquals(GameState.RED_WON, gc.getGameState());
				assertTrue(gc.isSuddenDeathVictory());
			} else {
				assertEquals(GameState.IN_PROGRESS, gc.getGameState());
			}
			game.finish();
		}
	}

	@Test
	public void gameEndsOnScoreWhenTheTokensRunOut() throws Exception {
		for (boolean redScores : new boolean[] {true, false}) {
			start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
			AppTestSupport.leaveTokens(1, 2);
			// Only in the red case the diagonal from (1, 1) to (3, 3) is seeded, so red's 1 in the
			// middle scores; without it nobody scores and the game ends drawn.
			if (redScores) {
				for (int i = 1; i <= 3; i++) {
					gc.getBoard().getCell(i, i).addValue((byte) -1);
				}
			}
			openingWithTwos();
			play(new Turn(5, 5, -1));
			play(new Turn(0, 10, 1));
			// The fourth turn ends the game on score, and not through sudden death.
			assertEquals(redScores ? GameState.RED_WON : GameState.DRAW, gc.getGameState());
			assertFalse(gc.isSuddenDeathVictory());
			// The result reads in full: it fits the one line that its box holds.
			AppTestSupport.waitForEnd(game);
			assertEquals(1, ((TextView) game.findViewById(R.id.winnerCaption)).getLineCount());
			game.finish();
		}
	}

	@Test
	public void aLeftGameContinuesFromTheSavedStateAndTheComputerMoves() throws Exception {
		// Blind mode on the medium board against the hardest level; red's 5 in the middle gives
		// the computer a turn to think about.
		start(PlayerType.HUMAN, PlayerType.COMPUTER_VERY_HARD, GameMode.BLIND, BoardSize.MEDIUM);
		play(new Turn(6, 6, -5));
		// The player leaves while the computer thinks; later the process is gone.
		view.surfaceDestroyed(view.getHolder());
		game.finish();
		// The board is copied before the process state is reset, so the reopened game can be
		// compared with it.
		Board saved = new Board(gc.getBoard());
		AppTestSupport.freshProcess();

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		View resume = menu.findViewById(R.id.continueButton);
		assertEquals(View.VISIBLE, resume.getVisibility());
		resume.performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		game = AppTestSupport.openGame(intent);
		gc = GameControl.getInstance();
		// Board, mode and blue player must all come back from the saved game.
		assertEquals(saved, gc.getBoard());
		assertEquals(GameMode.BLIND, gc.getMode());
		assertEquals(PlayerType.COMPUTER_VERY_HARD, gc.getBluePlayer());

		View screen = game.findViewById(R.id.resumeScreen);
		assertEquals(View.VISIBLE, screen.getVisibility());
		assertTrue(hasText(screen, game.getString(R.string.tap_to_continue)));
		// The resume screen covers the game until it is tapped; after that the computer's reply
		// must be on the board, making getNumTurns 1.
		screen.performClick();
		AppTestSupport.waitForHumanTurn();
		assertEquals(View.GONE, screen.getVisibility());
		assertEquals(1, gc.getBoard().getNumTurns());
	}

	private static boolean hasText(View view, String text) {
		// Walks the views depth first and stops at the first TextView whose whole text equals
		// text; other leaf views give false.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().equals(text);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aFinishedGameAgainstTheComputerIsShared() throws Exception {
		start(PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameMode.STANDART, BoardSize.SMALL);
		// With the tokens cut down by the helper, red's 1 in the middle is expected to end the
		// game.
		AppTestSupport.leaveTokens(1);
		play(new Turn(5, 5, -1));
		AppTestSupport.waitForEnd(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.share_layout).getVisibility());
		game.findViewById(R.id.share_btn).performClick();
		// The share button must start a chooser that wraps an ACTION_SEND intent with a PNG type
		// and a stream extra.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theThreatsOfTheTurnBeforeFadeOutWhileATokenIsPlaced() throws Exception {
		start(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL);
		ExtendedSituation frozen = gc.getCurrentSituation();
		// A blue threat at (2, 2) is added to the situation that the animation is built from, far
		// from the cell it places.
		frozen.threats.add(new Turn(2, 2, 1));
		TokenPlayedAnimation animation = new TokenPlayedAnimation(new Turn(8, 8, -1), frozen);
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		GraphicsAdapter g = new GraphicsAdapter(new Canvas(frame));
		// As in a frame of the game, the renderer draws into the adapter of the frame it rendered last.
		view.getGameRenderer().render(g);
		// The frame is cleared to transparent after the full render, so any pixel that is not zero
		// afterwards comes from the animation's first frame.
		frame.eraseColor(0);
		animation.renderFrame(0, view.getGameRenderer(), g);
		Rectangle cell = view.getGameRenderer().getCellBounds(2, 2);
		int drawn = 0;
		// Counts the pixels inside the bounds of (2, 2) that are not zero; any count above zero
		// shows the old threat is still drawn at frame 0.
		for (int x = cell.x; x < cell.getXMax(); x++) {
			for (int y = cell.y; y < cell.getYMax(); y++) {
				drawn += frame.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		assertTrue(drawn > 0);
	}
}
