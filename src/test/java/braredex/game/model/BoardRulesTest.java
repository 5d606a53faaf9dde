package braredex.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of placing tokens, spreading values and fortifying runs, on the board alone. */
public class BoardRulesTest {

	private static Board boardAfter(Turn... turns) {
		Board board = new Board(GameMode.STANDART, BoardSize.SMALL);
		for (Turn turn : turns) {
			assertNotNull(board.playTurn(turn));
		}
		return board;
	}

	@Test
	public void aTokenSpreadsItsValueToTheEightCellsItsNumberAway() {
		Board board = boardAfter(new Turn(5, 5, -3), new Turn(0, 0, 2));
		assertEquals(-3, board.getCell(5, 5).getNumToken());
		for (int[] cell : new int[][] {{2, 5}, {2, 8}, {5, 2}, {5, 8}, {8, 2}, {8, 5}, {8, 8}}) {
			assertEquals(-3, board.getCell(cell[0], cell[1]).getValue());
		}
		// Values add up: blue's 2 took two off red's 3 there.
		assertEquals(-1, board.getCell(2, 2).getValue());
		// Blue's spread beyond the edge is lost; the cells in between get nothing.
		assertEquals(2, board.getCell(0, 2).getValue());
		assertEquals(2, board.getCell(2, 0).getValue());
		assertEquals(0, board.getCell(1, 1).getValue());
	}

	@Test
	public void whereATokenMayBePlaced() {
		Board board = boardAfter(new Turn(5, 5, -3), new Turn(0, 0, 2));
		// Empty cell.
		assertSame(Board.CORRECT_TURN, board.checkTurnValidity(new Turn(0, 10, -2)));
		// Red's own cell.
		assertFalse(board.checkTurnValidity(new Turn(5, 2, -4)) == Board.CORRECT_TURN);
		// Blue may overtake the red 3 with a 3 or more, not with less.
		assertSame(Board.CORRECT_TURN, board.checkTurnValidity(new Turn(5, 2, 3)));
		assertFalse(board.checkTurnValidity(new Turn(5, 2, 2)) == Board.CORRECT_TURN);
		// A cell with a token.
		assertFalse(board.checkTurnValidity(new Turn(5, 5, 4)) == Board.CORRECT_TURN);
		assertNull(board.checkTurnValidity(new Turn(5, 5, 4)).neighbouringToken);
		// Next to one's own token of the same value; the result names that token.
		Board.TurnValidity nextToSame = board.checkTurnValidity(new Turn(1, 1, 2));
		assertFalse(nextToSame == Board.CORRECT_TURN);
		assertEquals(new CellPosition(0, 0), nextToSame.neighbouringToken);
	}

	@Test
	public void fourFreeCellsInALineFortifyInThatDirectionAndLongerRunsWaitForAPick() {
		Board board = boardAfter(new Turn(10, 10, 1), new Turn(0, 0, 1));
		for (int col = 1; col <= 3; col++) {
			board.getCell(7, col).addValue((byte) -1);
		}
		// Red's 2 at (9, 6) adds (7, 4): four red cells from (7, 1) to (7, 4).
		board.playTurn(new Turn(9, 6, -2));
		assertEquals(1, board.getNumQuarts());
		for (int col = 1; col <= 4; col++) {
			assertTrue(board.getCell(7, col).isFortifiedInDir(0, 1));
			assertFalse(board.getCell(7, col).isFortifiedInDir(1, 0));
		}
		// The run's two ends are kept for drawing the line.
		assertEquals(2, board.getRecentLines().size());
		// A fortified cell takes no token.
		assertFalse(board.checkTurnValidity(new Turn(7, 1, 4)) == Board.CORRECT_TURN);

		board = boardAfter(new Turn(10, 10, 1), new Turn(0, 0, 1));
		for (int col = 1; col <= 3; col++) {
			board.getCell(7, col).addValue((byte) -1);
		}
		// Red's 1 at (8, 5) adds (7, 4), (7, 5) and (7, 6): six in a row hold one quartet in three
		// ways, so nothing is fortified until the mover picks.
		board.playTurn(new Turn(8, 5, -1));
		assertEquals(1, board.getAmbigLines().size());
		assertEquals(6, board.getAmbigLines().get(0).size());
		assertEquals(0, board.getNumQuarts());
		assertFalse(board.getCell(7, 1).isFortified());
	}
}
