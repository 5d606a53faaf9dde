package braredex.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.model.Board;
import braredex.game.model.NumberedToken;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.GameActivity;
import braredex.gui.GameView;
import braredex.gui.MainMenuActivity;
import braredex.gui.R;
import braredex.platformSpecific.GraphicsAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreTest {
	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(e);
		MotionEvent u = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(u);
	}
	static void tap(View v, Rectangle r) { tap(v, r.x + r.width / 2f, r.y + r.height / 2f); }

	@Test
	public void explore() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.newGameButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		menu.findViewById(R.id.btnStandartMode).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View start = menu.findViewById(R.id.startButton);
		System.out.println("start " + start);
		start.performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		System.out.println("intent " + intent);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		GameView view = game.findViewById(R.id.gameView);
		System.out.println("view " + view.getWidth() + "x" + view.getHeight());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		AppTestSupport.waitFor(() -> true, 100);
		GameControl gc = GameControl.getInstance();
		System.out.println("players red " + gc.getRedPlayer() + " blue " + gc.getBluePlayer() + " size " + gc.getBoardSize());
		GameRenderer r = view.getGameRenderer();
		int moves = 0;
		while (gc.getGameState() == braredex.game.controller.GameState.IN_PROGRESS && moves < 40) {
			AppTestSupport.waitFor(() -> gc.isHumanTurn() && !gc.isTurnInProgress() || gc.getGameState() != braredex.game.controller.GameState.IN_PROGRESS, 60000);
			if (gc.getGameState() != braredex.game.controller.GameState.IN_PROGRESS || moves == 2) break;
			// red human: pick a token and a valid cell
			int[] tokens = gc.getBlackTokens();
			int val = -1;
			for (int i = 5; i >= 0; i--) if (tokens[i] > 0) { val = i + 1; break; }
			boolean top = tokens[val - 1] == 2 ? true : gc.getBlackTokensPos()[val - 1];
			NumberedToken tkn = new NumberedToken(false, val, top);
			tap(view, r.getNumTknBounds(tkn));
			Board b = gc.getBoard();
			Turn found = null;
			for (int row = 0; row < b.getBoardSize() && found == null; row++)
				for (int col = 0; col < b.getBoardSize() && found == null; col++)
					if (b.checkTurnValidity(new Turn(row, col, -val)) == Board.CORRECT_TURN) found = new Turn(row, col, -val);
			System.out.println("move " + moves + " picked " + gc.getPickedToken() + " -> " + found);
			tap(view, r.getCellBounds(found.row, found.col));
			tap(view, r.getCellBounds(found.row, found.col));
			moves++;
			AppTestSupport.waitFor(() -> !gc.isTurnInProgress(), 60000);
			if (gc.isAmbigPickMode()) { System.out.println("ambig!"); break; }
		}
		System.out.println("state " + gc.getGameState() + " score red " + gc.getCurrentSituation().blackScore + " blue " + gc.getCurrentSituation().whiteScore);
		AppTestSupport.waitFor(() -> !braredex.graphics.animation.AnimationPlayer.getInstance().isAnimationInProgress(), 10000);
		Thread.sleep(500);
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		r.render(new GraphicsAdapter(new Canvas(bmp)));
		game.getWindow().setBackgroundDrawable(null);
		game.getWindow().getDecorView().draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/game.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
}
