/*
 * Replays each example game that the help menu offers, first forward turn by turn and then
 * backward, and checks the board, captions and buttons at every step. For each example the test
 * clicks its menu button and builds the example activity from the intent that click recorded. It
 * then hands the activity to replay, which reads the example's turns and comments arrays and reads
 * the controller through reflection. Boards and string forms saved on the forward pass are
 * compared with the state after each backward step. Closing the activity must then log the end of
 * the timed event for that example.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.model.Board;

@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {

	/** The result caption at the last turn of each example; 0 for a game that is not finished. */
	private static final int[] RESULT = {0, R.string.red_won, 0, 0, R.string.blue_won};

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	@Test
	public void everyExampleReplaysToItsEndAndBack() throws Exception {
		HelpMenuActivity menu = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
		for (int id = 1; id <= HelpMenuActivity.EXAMPLE_COUNT; id++) {
			// Button ids are looked up by the names "btnExample1" up to "btnExampleN";
			// getIdentifier gives 0 for a missing name, and findViewById then returns null.
			menu.findViewById(menu.getResources().getIdentifier("btnExample" + id, "id", menu.getPackageName())).performClick();
			// Under Robolectric the click only records the intent, so it is fed to a new
			// controller and the example activity gets the same extras.
			Intent intent = shadowOf(menu).getNextStartedActivity();
			ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
			replay(controller.get(), id);
			// Runs the teardown lifecycle, so whatever the activity does on leaving has happened
			// before the log is read.
			controller.pause().stop().destroy();
			// Leaving ends the timed event that opening started.
			String ended = "end timed event: Example_game_" + id;
			// Matches the whole message, so "Example_game_1" is not taken for "Example_game_10".
			assertTrue(ShadowLog.getLogsForTag("FlurryStandIn").stream().anyMatch(log -> log.msg.equals(ended)));
		}
	}

	private void replay(ExampleGameActivity activity, int id) throws Exception {
		Resources res = activity.getResources();
		// The turns array has one more entry than the comments array: entry 0 is never replayed,
		// and comment n-1 belongs to turn n, so 5 turns entries give turns 1 to 4 and comments 0
		// to 3.
		String[] turns = res.getStringArray(res.getIdentifier("turns" + id, "array", activity.getPackageName()));
		String[] comments = res.getStringArray(res.getIdentifier("comments" + id, "array", activity.getPackageName()));
		assertEquals(turns.length - 1, comments.length);
		GameView view = activity.findViewById(R.id.gameView);
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		// The controller sits in the private field "gc"; renaming that field makes this lookup
		// throw NoSuchFieldException.
		Field field = ExampleGameActivity.class.getDeclaredField("gc");
		field.setAccessible(true);
		GameControl gc = (GameControl) field.get(activity);

		List<Board> boards = new ArrayList<>();
		List<String> forts = new ArrayList<>();
		for (int n = 1; n < turns.length; n++) {
			// Turn 1 is already on screen when the activity opens, so next is clicked only from
			// turn 2 on.
			if (n > 1) {
				click(activity, R.id.nextButton);
			}
			awaitTurn(activity, gc, n, comments[n - 1]);
			Board board = gc.getBoard();
			int tokens = 0;
			// Every turn played so far, not only the newest, must still hold its token on its
			// target cell.
			for (int i = 1; i <= n; i++) {
				// "R 2->G6": the token's value and colour, column letter, row counted from the bottom
				String[] move = turns[i].split("\\|")[0].split("->");
				// Blue values are positive and red ones negative: "R 2" gives -2, and substring(2)
				// skips the colour letter and the space.
				int value = (move[0].charAt(0) == 'B' ? 1 : -1) * Integer.parseInt(move[0].substring(2));
				// Rows count from the top: on a board of size 11, "G6" gives row 11-6=5 and column
				// 'G'-'A'=6.
				int row = board.getBoardSize() - Integer.parseInt(move[1].substring(1));
				assertEquals(turns[i], value, board.getCell(row, move[1].charAt(0) - 'A').getNumToken());
			}
			for (int r = 0; r < board.getBoardSize(); r++) {
				for (int c = 0; c < board.getBoardSize(); c++) {
					tokens += board.getCell(r, c).getNumToken() != 0 ? 1 : 0;
				}
			}
			// Each turn adds exactly one occupied cell, so after turn n the board holds n tokens;
			// a turn that removed or merged tokens would fail here.
			assertEquals(n, tokens);
			// A copy made by the copy constructor and the string form are saved for each turn, for
			// the backward pass to compare against.
			boards.add(new Board(board));
			forts.add(board.toString());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextButton).getVisibility());
		TextView caption = activity.findViewById(R.id.winnerCaption);
		if (RESULT[id - 1] != 0) {
			// The winner caption is polled for up to 5000 ms before its text is compared.
			AppTestSupport.waitFor(() -> caption.getVisibility() == View.VISIBLE, 5000);
			assertEquals(res.getString(RESULT[id - 1]), caption.getText().toString());
		} else {
			assertEquals(View.INVISIBLE, caption.getVisibility());
		}

		// The backward pass starts at the turn before the last. Each prev click must restore
		// exactly the saved board and string of that turn, at index n-1, with the winner caption
		// hidden again.
		for (int n = turns.length - 2; n >= 1; n--) {
			click(activity, R.id.prevButton);
			awaitTurn(activity, gc, n, comments[n - 1]);
			assertEquals(boards.get(n - 1), gc.getBoard());
			assertEquals(forts.get(n - 1), gc.getBoard().toString());
			assertEquals(View.INVISIBLE, caption.getVisibility());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.prevButton).getVisibility());
	}

	/** A person can only tap a button that is shown. */
	private static void click(ExampleGameActivity activity, int id) {
		View button = activity.findViewById(id);
		// performClick would fire even on a hidden view, so visibility is asserted first.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	private static void awaitTurn(ExampleGameActivity activity, GameControl gc, int n, String comment) throws Exception {
		// Turn n shows when getNumTurns equals n-1 and no turn is in progress; polls for up to
		// 10000 ms.
		AppTestSupport.waitFor(() -> gc.getBoard().getNumTurns() == n - 1 && !gc.isTurnInProgress(), 10000);
		TextView pageCaption = activity.findViewById(R.id.pageCaption);
		assertEquals(activity.getString(R.string.turn) + " " + n, pageCaption.getText().toString());
		assertEquals(comment, ((TextView) activity.findViewById(R.id.textView)).getText().toString());
	}
}
