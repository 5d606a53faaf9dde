package braredex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.graphics.animation.AnimationPlayer;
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

	public static void freshProcess() throws Exception {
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

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
