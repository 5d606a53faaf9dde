package braredex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.NumberedToken;
import braredex.game.model.PlayerType;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.GameActivity;
import braredex.gui.GameView;
import braredex.gui.MainMenuActivity;
import braredex.gui.R;
import braredex.gui.util.AdHelper;
import braredex.platformSpecific.SoundPlayer;
import braredex.score.AchievementManager;
import braredex.score.Score;

import com.google.android.gms.common.api.PlayStore;

/**
 * What the tests share: the host's part of a start (media info for the shadowed MediaPlayer), a
 * fresh process state before each test (Robolectric keeps static fields between tests, a device
 * starts a new process), and waiting for the game's worker threads.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	private static boolean menuStarted;

	public static void freshProcess() throws Exception {
		menuStarted = false;
		// The old process's game stops: paused, its computer turns and hints are dropped.
		for (GameControl old : new GameControl[] {GameControl.getNonTutorialInstance(), GameControl.getInstance()}) {
			if (old != null) {
				old.setRenderingView(null);
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		setStatic(GameControl.class, "instance", null);
		setStatic(GameControl.class, "tutorialInstance", null);
		setStatic(TutorialController.class, "instance", null);
		TutorialController.setInProgress(false);
		GlobalSettings.restore(null);
		setStatic(AnimationPlayer.class, "instance", null);
		setStatic(SoundPlayer.class, "musicPlayer", null);
		setStatic(AdHelper.class, "donationRequestPrepared", false);
		setStatic(AdHelper.class, "interstitial", null);
		Score.loadFromByteArray(new byte[12]);
		Score.setAccountId("");
		AchievementManager.init(null, null, "");
		PlayStore.clear();
	}

	/** Runs what is posted to the main looper so far. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is posted to the main looper until the condition holds, for at most the given time. */
	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** The app starts at its main menu, once a process. */
	public static MainMenuActivity startMenu() {
		menuStarted = true;
		return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	/**
	 * Creates the game as the new-game setup does, over the main menu, and opens it with the
	 * surface brought up as Android does.
	 */
	public static GameActivity startGame(PlayerType red, PlayerType blue, GameMode mode, BoardSize size, boolean ranked, String account) {
		if (!menuStarted) {
			startMenu();
		}
		GameControl.createNewGame(red, blue, mode, size, ranked, account);
		return openGame(new Intent().putExtra("tutorial", false));
	}

	public static GameActivity openGame(Intent intent) {
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		GameView view = (GameView) game.findViewById(R.id.gameView);
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		idle();
		return game;
	}

	public static void tap(View view, Rectangle bounds) {
		long t = SystemClock.uptimeMillis();
		float x = bounds.x + bounds.width / 2f, y = bounds.y + bounds.height / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Shortens the running game: each side keeps one token of each given value and no other. */
	public static void leaveTokens(int... values) {
		GameControl gc = GameControl.getInstance();
		java.util.Arrays.fill(gc.getBlackTokens(), 0);
		java.util.Arrays.fill(gc.getWhiteTokens(), 0);
		for (int value : values) {
			gc.getBlackTokens()[value - 1] = gc.getWhiteTokens()[value - 1] = 1;
		}
	}

	/** Picks the token on the mover's pad and touches the cell twice: preview, then play. */
	public static void playByTouch(GameActivity game, int token, int row, int col) throws InterruptedException {
		GameView view = (GameView) game.findViewById(R.id.gameView);
		GameControl gc = GameControl.getInstance();
		boolean blue = token > 0;
		int val = Math.abs(token);
		int left = (blue ? gc.getWhiteTokens() : gc.getBlackTokens())[val - 1];
		boolean top = left == 2 || (blue ? gc.getWhiteTokensPos() : gc.getBlackTokensPos())[val - 1];
		tap(view, view.getGameRenderer().getNumTknBounds(new NumberedToken(blue, val, top)));
		tap(view, view.getGameRenderer().getCellBounds(row, col));
		tap(view, view.getGameRenderer().getCellBounds(row, col));
		waitFor(() -> (!gc.isTurnInProgress() || gc.isAmbigPickMode()) && !AnimationPlayer.getInstance().isAnimationInProgress(), 20000);
	}

	/** Waits until a human is to move, or the game is over. */
	public static void waitForHumanTurn() throws InterruptedException {
		GameControl gc = GameControl.getInstance();
		waitFor(() -> (gc.getGameState() != GameState.IN_PROGRESS || (gc.isHumanTurn() && !gc.isTurnInProgress()))
				&& !AnimationPlayer.getInstance().isAnimationInProgress(), 120000);
	}

	/** Waits until the end of the game is shown: the caption is posted after the OK button's listener is set. */
	public static void waitForEnd(GameActivity game) throws InterruptedException {
		View caption = game.findViewById(R.id.winnerCaption);
		waitFor(() -> caption.getVisibility() == View.VISIBLE, 20000);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
