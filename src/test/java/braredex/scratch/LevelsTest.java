package braredex.scratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.gui.GameActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelsTest {
	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	@Test
	public void levels() throws Exception {
		for (PlayerType level : new PlayerType[] {PlayerType.COMPUTER_VERY_EASY, PlayerType.COMPUTER_EASY, PlayerType.COMPUTER_NORMAL, PlayerType.COMPUTER_HARD, PlayerType.COMPUTER_VERY_HARD}) {
			for (BoardSize size : new BoardSize[] {BoardSize.SMALL, BoardSize.LARGE}) {
			GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, level, GameMode.STANDART, size, false, "");
			GameControl gc = GameControl.getInstance();
			System.out.println("DBG start " + level + size + " gc=" + System.identityHashCode(gc));
			long t = System.currentTimeMillis();
			AppTestSupport.playByTouch(game, -4, 5, 5);
			long t1 = System.currentTimeMillis();
			System.out.println("red played " + gc.getBoard().getNumTurns() + " human " + gc.isHumanTurn() + " inprog " + gc.isTurnInProgress()+ " running " + gc.isRunning());
			AppTestSupport.waitForHumanTurn();
			long t2 = System.currentTimeMillis();
			AppTestSupport.playByTouch(game, -3, 2, 2);
			AppTestSupport.waitForHumanTurn();
			long t3 = System.currentTimeMillis();
			System.out.println(level + " " + size + " red turn " + (t1 - t) + " ms, AI " + (t2 - t1) + " ms, second " + (t3-t2) + " turns " + gc.getBoard().getNumTurns());
			game.finish();
			}
		}
	}
}
