/*
 * Checks what follows finished games through the app's own screens. Each ad test plays short games
 * against the easy computer and counts log lines, or reads which activity the finished game screen
 * started. The settings are changed between games to move the player between donation test groups.
 * The last tests play real turns on the large board, then call the timing, memory and animation
 * helpers directly.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.graphics.animation.TestAnimation;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.GraphicsAdapter;
import braredex.util.MemoryInfo;
import braredex.util.Stopwatch;

/** Ads after finished games, the donation request, the turn record and the small library calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndRecordsTest {

	@Before
	public void setUp() throws Exception {
		// Resets static state such as the prepared donation request and the stored interstitial,
		// so nothing carries over from an earlier test.
		AppTestSupport.freshProcess();
	}

	/** A custom game against the computer with one token a side, played to its end; OK is pressed. */
	private GameActivity finishShortGame() throws Exception {
		GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameMode.STANDART, BoardSize.SMALL, false, "");
		// Each side keeps a single 1, so the game ends once red's touch and the computer's reply
		// have used both.
		AppTestSupport.leaveTokens(1);
		AppTestSupport.playByTouch(game, -1, 5, 5);
		AppTestSupport.waitForEnd(game);
		game.findViewById(R.id.okButton).performClick();
		// Pressing OK must close the game screen; a screen still open here means the end of game
		// went another way.
		assertTrue(game.isFinishing());
		return game;
	}

	private static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Each matching entry counts once, so an ad shown twice gives 2.
			count += item.msg.contains(text) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theBannerStandsInGamesAndAFullAdFollowsTwoOfFiveGames() throws Exception {
		AppTestSupport.startMenu();
		// A test group that asks for no donation within five games, so each end may show an ad.
		GlobalSettings.getInstance().setDonateTestingGroup(GlobalSettings.DonateTestingGroup.GAMEPLAYS_7.ordinal());
		for (int game = 1; game <= 5; game++) {
			GameActivity screen = finishShortGame();
			// The banner stays visible in every game while ads are not removed.
			assertEquals(View.VISIBLE, screen.findViewById(R.id.ad).getVisibility());
			// The third and the fifth game are followed by a full-screen ad.
			assertEquals(game < 3 ? 0 : game < 5 ? 1 : 2, logged("AdStandIn", "Interstitial shown"));
		}
		// With ads removed, the next game screen hides the banner.
		GlobalSettings.getInstance().setAdsRemoved(true);
		GameActivity screen = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL, false, "");
		assertEquals(View.GONE, screen.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void theDonationRequestOpensOnceWhenTheTestGroupQualifies() throws Exception {
		AppTestSupport.startMenu();
		GlobalSettings settings = GlobalSettings.getInstance();
		// Three finished games for this group; two are done.
		settings.setDonateTestingGroup(GlobalSettings.DonateTestingGroup.GAMEPLAYS_3.ordinal());
		// Two games are recorded, so the short game below is the third and meets the group's
		// count.
		settings.loadGameplayData(2, 0);
		Intent request = shadowOf(finishShortGame()).getNextStartedActivity();
		assertEquals(DonateActivity.class.getName(), request.getComponent().getClassName());
		// A false fromMenu marks a request that came from a finished game and not from the menu.
		assertFalse(request.getBooleanExtra("fromMenu", true));
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, request).setup().get();
		donate.findViewById(R.id.backBtn).performClick();
		// Leaving the request by its back button logs the group's name exactly once.
		assertEquals(1, logged("FlurryStandIn", "DONATION_GAMEPLAYS_3"));
		// Seen once, never again.
		assertNull(shadowOf(finishShortGame()).getNextStartedActivity());

		// More than half of at least three games won.
		settings.setDonationRequestSeen(false);
		settings.setDonateTestingGroup(GlobalSettings.DonateTestingGroup.WIN_RATIO_50.ordinal());
		settings.loadGameplayData(3, 2);
		assertNull(shadowOf(finishShortGame()).getNextStartedActivity());
		settings.loadGameplayData(4, 3);
		assertEquals(DonateActivity.class.getName(), shadowOf(finishShortGame()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachPlayedTurnReachesTheCrashReportMetadata() throws Exception {
		// On the large board, a row number in the record is 14 minus the row index, so row 5
		// appears as 9 and row 0 as 14.
		GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.LARGE, false, "");
		AppTestSupport.playByTouch(game, -4, 5, 5);
		AppTestSupport.playByTouch(game, 2, 0, 13);
		// Red is "B", blue "W"; rows count from the bottom of the large board.
		assertTrue(logged("CrittercismStandIn", "B4->F9") > 0);
		// Column 13 is the fourteenth letter, N, and row 0 is 14.
		assertTrue(logged("CrittercismStandIn", "W2->N14") > 0);
	}

	@Test
	public void libraryCallsWork() throws Exception {
		GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.HUMAN, GameMode.STANDART, BoardSize.SMALL, false, "");
		MemoryInfo.startMonitoring(game);
		Stopwatch.start("look");
		Thread.sleep(60);
		assertTrue(Stopwatch.stop("look") >= 60);
		// A stopwatch that has already been stopped gives -1 when it is stopped again.
		assertEquals(-1, Stopwatch.stop("look"));
		// The memory report is written asynchronously, so the looper is run until it appears, for
		// up to 5 s.
		AppTestSupport.waitFor(() -> logged("braredex memory", "Used memory") > 0, 5000);

		// Reading pixels back from the bitmap depends on the class running with native graphics.
		Bitmap frame = Bitmap.createBitmap(400, 450, Bitmap.Config.ARGB_8888);
		new TestAnimation(GameControl.getInstance().getCurrentSituation(), 0).renderFrame(0.5f,
				((GameView) game.findViewById(R.id.gameView)).getGameRenderer(), new GraphicsAdapter(new Canvas(frame)));
		// The highlight constant is ORed with 0xFF000000 because the rendered pixel is fully
		// opaque.
		assertEquals(0xFF000000 | FontAndColorManager.MAJOR_HIGHLIGHT_LIGHTER, frame.getPixel(310, 210));
	}
}
