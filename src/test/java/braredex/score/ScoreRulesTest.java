package braredex.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;

/** The rating change of a ranked game and the packing of the scores into a cloud save. */
public class ScoreRulesTest {

	@Before
	public void setUp() {
		Score.loadFromByteArray(new byte[12]);
	}

	@Test
	public void ratingChangeFollowsTheWinChanceAndIsScaledByBoardAndMode() {
		assertEquals(0.5, Score.getExpectedWinChance(700, 700), 1e-9);
		assertEquals(1 / 11.0, Score.getExpectedWinChance(500, 900), 1e-9);
		// 40 * (1 + 400/2000) * (1 + 500/4000) * (1 - 1/11) on a large board.
		assertEquals(49, Score.getScoreDiff(500, 900, Score.Result.WIN, GameMode.STANDART, BoardSize.LARGE));
		assertEquals(-5, Score.getScoreDiff(500, 900, Score.Result.LOSS, GameMode.STANDART, BoardSize.LARGE));
		assertEquals(22, Score.getScoreDiff(500, 900, Score.Result.DRAW, GameMode.STANDART, BoardSize.LARGE));
		// Smaller boards change less: 4/6 and 5/6 of the change; fortification uses 15 instead of 40.
		assertEquals(Math.round(49.09 * 4 / 6), Score.getScoreDiff(500, 900, Score.Result.WIN, GameMode.STANDART, BoardSize.SMALL));
		assertEquals(Math.round(49.09 * 5 / 6), Score.getScoreDiff(500, 900, Score.Result.WIN, GameMode.BLIND, BoardSize.MEDIUM));
		assertEquals(Math.round(49.09 * 15 / 40), Score.getScoreDiff(500, 900, Score.Result.WIN, GameMode.FORTIFY, BoardSize.LARGE));
		// A win worth less than a point is raised to one, unless it is next to nothing.
		assertEquals(1, Score.getScoreDiff(1000, 200, Score.Result.WIN, GameMode.STANDART, BoardSize.SMALL));
		assertEquals(0, Score.getScoreDiff(2900, 200, Score.Result.WIN, GameMode.STANDART, BoardSize.SMALL));
	}

	@Test
	public void scoresSurviveTheByteArrayAndMergeSlotBySlot() {
		Score.setPlayersScore(GameMode.STANDART, 300);
		Score.setPlayersScore(GameMode.BLIND, 16000);
		Score.setPlayersScore(GameMode.BLIND, 120);
		byte[] saved = Score.toByteArray();
		Score.loadFromByteArray(new byte[12]);
		assertEquals(0, Score.getBestScore(GameMode.BLIND));
		Score.loadFromByteArray(saved);
		assertEquals(300, Score.getPlayersScore(GameMode.STANDART));
		assertEquals(120, Score.getPlayersScore(GameMode.BLIND));
		assertEquals(16000, Score.getBestScore(GameMode.BLIND));

		// A negative score is kept at zero.
		Score.setPlayersScore(GameMode.FORTIFY, -20);
		assertEquals(0, Score.getPlayersScore(GameMode.FORTIFY));

		// The larger value of each slot wins the merge; a higher current score raises the best.
		Score.setPlayersScore(GameMode.STANDART, 100);
		Score.setPlayersScore(GameMode.FORTIFY, 900);
		Score.loadFromByteArrayIfBetter(saved);
		assertEquals(300, Score.getPlayersScore(GameMode.STANDART));
		assertEquals(900, Score.getPlayersScore(GameMode.FORTIFY));
		assertEquals(16000, Score.getBestScore(GameMode.BLIND));
		assertTrue(Score.getBestScore(GameMode.STANDART) >= 300);

		// Six bytes hold only the current scores and leave the best ones; fewer reset them.
		Score.loadFromByteArray(new byte[6]);
		assertEquals(0, Score.getPlayersScore(GameMode.STANDART));
		assertEquals(16000, Score.getBestScore(GameMode.BLIND));
		Score.setPlayersScore(GameMode.STANDART, 50);
		Score.loadFromByteArray(new byte[3]);
		assertEquals(0, Score.getPlayersScore(GameMode.STANDART));
	}
}
