/*
 * Runs How to play from the main menu and taps through it with real touch events dispatched on the
 * screen at the centre of the renderer's bounds for cells, tokens and buttons, or of the Next
 * view. The current step is read back as the index of the shown text in the tutorial string array,
 * and settle waits after every tap for animations and turns to stop. One test walks the whole
 * tutorial through free play to its end. Others cover a failed defence and its undo, the reasons
 * shown when an invalid turn is previewed, and that every text fits above the board.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.game.model.BoardSize;
import braredex.game.model.CellPosition;
import braredex.game.model.GameMode;
import braredex.game.model.NumberedToken;
import braredex.game.model.PlayerType;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;

/** How to play, started from the main menu and tapped through as a learner does: on the screen, where the text and hand point. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {

	/**
	 * Kept so the last test can pause, stop and destroy the game and check that the tutorial is
	 * cleared.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameView view;
	private GameRenderer renderer;
	/**
	 * The tutorial texts in step order; shown() finds the step by looking up the displayed text
	 * here.
	 */
	private String[] texts;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.howToPlayButton).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// The game starts from the intent the How to play button launched, as it does in the app.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.gameView);
		// Passes the view's own size to the surface callback before any bounds are read from the
		// renderer.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		renderer = view.getGameRenderer();
		texts = activity.getResources().getStringArray(R.array.tutorial);
		// Lets the opening step finish animating before the first tap.
		settle();
	}

	@Test
	public void walksFromHowToPlayThroughFreePlayToTheEnd() throws Exception {
		// Steps 0 to 29, then red's 1 on (7, 1), the defending move that leads on to step 31.
		tapToDefence();
		play(1, 7, 1);
		assertEquals(31, shown());
		tapNext();
		tapNext();
		// Undo is not open yet at step 33: a tap shows the hand and takes nothing back.
		int turns = gc().getBoard().getNumTurns();
		tap(renderer.getUndoBtnBounds());
		assertEquals(turns, gc().getBoard().getNumTurns());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutHand).getVisibility());
		tapNext();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.helpButton).getVisibility());
		tapNext();
		assertEquals(35, shown());
		// Step 35 asks for the numbers button; the tap must switch numbers on.
		tap(renderer.getNumbersBtnBounds());
		assertTrue(GlobalSettings.getInstance().isNumsShown());
		// Free play lasts while step 35 (playing) or 36 (a sudden-death loss) is shown; the
		// 40-turn guard stops a game that never ends.
		for (int turn = 0; shown() == 35 || shown() == 36; turn++) {
			assertTrue("the free game does not end", turn < 40);
			// Waits up to a minute for either the human's turn or the end of the game.
			AppTestSupport.waitFor(() -> gc().isHumanTurn() || gc().getGameState() != GameState.IN_PROGRESS, 60000);
			settle();
			if (shown() == 36) {
				// Blue won by sudden death: Next, then Undo back into free play.
				tapNext();
				tap(renderer.getUndoBtnBounds());
			} else if (shown() == 35) {
				// In free play the learner takes the hint and plays it.
				playHint();
			}
		}
		int result = shown();
		System.out.println("Free game ended: " + texts[result]);
		// Texts 43 to 46 are the possible endings; the printed text shows which one came up.
		assertTrue(result >= 43 && result <= 46);
		// Up to three Nexts to reach step 48, the last step, shown with the overlay.
		for (int i = 0; shown() != 48 && i < 3; i++) {
			tapNext();
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutOverlay).getVisibility());
		tapNext();
		assertTrue(activity.isFinishing());
		// Destroying the activity must end the tutorial and clear its controller, so a new game
		// after it is a normal GameControl.
		controller.pause().stop().destroy();
		assertFalse(TutorialController.isInProgress());
		assertNull(TutorialController.getInstance());
		GameControl game = GameControl.createNewGame(PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameMode.STANDART,
				BoardSize.SMALL, false, "");
		assertSame(game, GameControl.getInstance());
	}

	@Test
	public void failedDefenceShowsTheLossAndUndoLeadsBackToIt() throws Exception {
		tapToDefence();
		// Turn count at step 30; undo after the loss must return to it.
		int turns = gc().getBoard().getNumTurns();
		// Red's 1 on (0, 10) fails the defence, and blue wins.
		play(1, 0, 10);
		assertEquals(36, shown());
		assertEquals(GameState.BLUE_WON, gc().getGameState());
		tapNext();
		assertEquals(37, shown());
		tap(renderer.getUndoBtnBounds());
		// Undo from the loss steps back to step 30 and the game is in progress again.
		assertEquals(30, shown());
		assertEquals(GameState.IN_PROGRESS, gc().getGameState());
		assertEquals(turns, gc().getBoard().getNumTurns());
		play(1, 7, 1);
		assertEquals(31, shown());
	}

	@Test
	public void previewingAnInvalidTurnSaysWhy() throws Exception {
		tapToDefence();
		pick(1);
		tapCell(5, 5);
		assertEquals(41, shown()); // the red 4 stands there
		tapCell(9, 1);
		assertEquals(42, shown()); // fortified
		tapCell(9, 5);
		assertEquals(40, shown()); // already red
		tapCell(2, 3);
		assertEquals(39, shown()); // a blue 5
		tapCell(7, 1);
		assertEquals(30, shown()); // a valid preview brings the step's text back
		pick(2);
		tapCell(7, 5);
		assertEquals(38, shown()); // next to the red 2 on (7, 4)
	}

	@Test
	public void everyTextFitsInTheStripAboveTheBoard() {
		TextView text = activity.findViewById(R.id.tutText);
		// Unscrolled, a TextView draws its lines from the top padding down to its bottom edge.
		int room = text.getHeight() - text.getPaddingTop();
		// Width the text can wrap in, between the left and right padding.
		int width = text.getWidth() - text.getPaddingLeft() - text.getPaddingRight();
		for (String s : texts) {
			// Lays each text out with the view's paint at that width and fails, naming the text,
			// if it is taller than the room.
			assertTrue(s, StaticLayout.Builder.obtain(s, 0, s.length(), text.getPaint(), width).build().getHeight() <= room);
		}
	}

	/** Steps 0 to 29: taps Next or the cell, token or button the step points at, and the ambiguous row's pick. */
	private void tapToDefence() throws Exception {
		// Before each tap, the shown step must match the loop index.
		for (int step = 0; step < 30; step++) {
			assertEquals(step, shown());
			if (step == 1) {
				assertNull(gc().getPickedToken()); // the learner picks the 4 in this step
			} else if (step == 5) {
				tap(renderer.getNumbersBtnBounds()); // not open yet: the hand, no numbers
				assertFalse(GlobalSettings.getInstance().isNumsShown());
				assertEquals(View.VISIBLE, activity.findViewById(R.id.tutHand).getVisibility());
			}
			Rectangle target = target(step);
			// Step 24 is the ambiguous row: the learner picks cells (9, 1) to (9, 4).
			if (step == 24) {
				for (int col = 1; col <= 4; col++) {
					tapCell(9, col);
				}
			} else if (step == 25) {
				tap(renderer.getUndoBtnBounds()); // the Confirm button covers Undo
			} else if (target != null) {
				tap(target);
			} else {
				tapNext();
			}
		}
		assertEquals(30, shown());
	}

	/**
	 * The bounds the learner taps at a step, or null when the step only needs Next.
	 */
	private Rectangle target(int step) {
		switch (step) {
		case 1:
		case 6:
		case 18:
			// Steps 1, 6 and 18 point at the top slot of the 4, the 3 and the 2.
			return renderer.getNumTknBounds(new NumberedToken(false, step == 1 ? 4 : step == 6 ? 3 : 2, true));
		case 2:
		case 3:
			return renderer.getCellBounds(5, 5);
		case 7:
		case 8:
			return renderer.getCellBounds(6, 6);
		case 11:
		case 13:
			return renderer.getNumbersBtnBounds();
		case 21:
		case 22:
			return renderer.getCellBounds(7, 4);
		default:
			return null;
		}
	}

	private void playHint() throws Exception {
		tap(renderer.getHelpBtnBounds());
		// The hint is computed in the background; waits up to a minute for it.
		AppTestSupport.waitFor(() -> gc().getHint() != null, 60000);
		Turn hint = gc().getHint();
		// Negated because pick indexes the black tokens by a positive value; a hint token of -3
		// picks the 3.
		play(-hint.token, hint.row, hint.col);
		// An ambiguous line waits for a pick: tap its first four cells and confirm, as long as the
		// game asks again.
		while (gc().isAmbigPickMode()) {
			for (CellPosition cell : gc().getAmbigLine().subList(0, 4)) {
				tapCell(cell.row, cell.col);
			}
			tap(renderer.getBtnBounds(GameRenderer.BTN_RED_CONFIRM));
		}
	}

	/**
	 * The first tap on the cell previews the turn and the second plays it.
	 */
	private void play(int value, int row, int col) throws Exception {
		pick(value);
		tapCell(row, col);
		tapCell(row, col);
	}

	private void pick(int value) throws Exception {
		// Picks the slot drawn for that value: the top one when two tokens of it are left or its
		// position flag is set.
		boolean top = gc().getBlackTokens()[value - 1] == 2 || gc().getBlackTokensPos()[value - 1];
		tap(renderer.getNumTknBounds(new NumberedToken(false, value, top)));
	}

	private void tapNext() throws Exception {
		View next = activity.findViewById(R.id.tutNext);
		assertEquals(View.VISIBLE, next.getVisibility());
		// Full alpha means Next has finished fading in and takes taps.
		assertEquals(1f, next.getAlpha(), 0f);
		// Tapped through the screen, like a learner, not by performClick.
		tap(new Rectangle(next.getLeft(), next.getTop(), next.getWidth(), next.getHeight()));
	}

	private void tapCell(int row, int col) throws Exception {
		tap(renderer.getCellBounds(row, col));
	}

	/** A touch on the screen at the centre of the bounds; the view on top there gets it. */
	private void tap(Rectangle bounds) throws Exception {
		ViewGroup screen = (ViewGroup) view.getParent();
		// The centre of the bounds; a cell at x 100, width 40 is tapped at x 120.
		int x = bounds.x + bounds.width / 2, y = bounds.y + bounds.height / 2;
		long t = SystemClock.uptimeMillis();
		// Sent to the screen's root, so whichever view is on top at that point handles it, such as
		// the Confirm button over Undo.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The step shown: the index of the text on screen. */
	private int shown() {
		// -1 when the text on screen is not a tutorial text.
		return Arrays.asList(texts).indexOf(((TextView) activity.findViewById(R.id.tutText)).getText().toString());
	}

	private static GameControl gc() {
		return GameControl.getInstance();
	}

	/** Waits until no animation plays and no turn is being played, and it stays so. */
	private static void settle() throws Exception {
		// Three quiet checks in a row, 30 ms apart, so a turn or animation starting just after one
		// check is still waited for. The ambiguous pick counts as quiet because the turn then
		// waits for the learner.
		for (int quiet = 0; quiet < 3; quiet++) {
			AppTestSupport.waitFor(() -> !AnimationPlayer.getInstance().isAnimationInProgress()
					&& (gc() == null || !gc().isTurnInProgress() || gc().isAmbigPickMode()), 30000);
			Thread.sleep(30);
		}
	}
}
