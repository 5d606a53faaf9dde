package braredex.game.ai;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.model.Board;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.game.model.Situation;
import braredex.gui.GameActivity;

/** How the computer player that looks ahead chooses its turn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComputerPlayerTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	@Test
	public void theHardComputerWeighsEachTurnWithTheBestReplyToIt() throws Exception {
		GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL, false, "");
		GameControl gc = GameControl.getInstance();
		AppTestSupport.playByTouch(game, -4, 5, 5);
		AppTestSupport.playByTouch(game, 3, 7, 7);
		// Red is to move, and its best turn at first sight is not the best once blue answers.
		Situation sit = gc.getCurrentSituation();
		AI ai = new AI(sit, PlayerType.COMPUTER_HARD, gc, true, GameControl.getSessionID());
		WeightedTurn chosen = ai.getTurn(sit, 1);

		// After two turns the hard computer looks at its 16 + 1 * 3 best turns. Turns tied with the
		// last of them may or may not be among them, so only the ones above it are compared. Red's
		// scores count downwards.
		Method best = AI.class.getDeclaredMethod("getBestTurns", Situation.class, int.class);
		best.setAccessible(true);
		WeightedTurn[] turns = (WeightedTurn[]) best.invoke(ai, sit, 19);
		for (WeightedTurn turn : turns) {
			if (turn.getScore() >= turns[18].getScore()) {
				break;
			}
			Board board = new Board(sit.getBoard());
			board.playTurn(turn.getTurn());
			Situation after = new Situation(board, sit.getWhiteTokens(), sit.getBlackTokens(), true);
			after.getBlackTokens()[-turn.getTurn().token - 1]--;
			assertTrue(chosen.getScore() <= turn.getScore() + ai.getTurn(after, 0).getScore());
		}
	}
}
