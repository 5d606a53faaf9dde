/*
 * Drives the main menu, the game screen and the score summary through sign-in, ranked play,
 * achievements and leaderboards, checking what reaches PlayStore and the Score statics. Most tests
 * sign in first, since ranked scoring, cloud saves and unlocks are tied to the connected account.
 * continueSavedRankedGame stores a prepared ranked game and resumes it through Continue, so a
 * single red move ends it. tapOkForTheSummary then waits for the game to close and returns the
 * summary intent, whose extras carry the scoring parts. Score is static and PlayStore is keyed by
 * account, so values set by one step carry into the next.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import braredex.AppTestSupport;
import braredex.game.model.BackupPackage;
import braredex.game.model.CellPosition;
import braredex.game.model.Board;
import braredex.game.model.ExtendedSituation;
import braredex.platformSpecific.SettingsStorage;
import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.game.model.Turn;
import braredex.score.Score;

/** Signing in through the stand-in, ranked games, achievements and leaderboards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInAndRankedTest {
	/**
	 * The one account every sign-in, snapshot and leaderboard lookup in these tests uses.
	 */
	private static final String ACCOUNT = "player@example.com";
	/**
	 * Reassigned when a test rebuilds the menu to simulate a new start; later clicks and getString
	 * calls go to the newest instance.
	 */
	private MainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		// setup() runs the menu through create, start, resume and visible, so its buttons take
		// clicks right away.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	/**
	 * Idles after the click so the connection callbacks and the score load finish before the
	 * caller asserts.
	 */
	private void signIn() {
		menu.findViewById(R.id.sign_in_button).performClick();
		AppTestSupport.idle();
	}

	/**
	 * Packs a score into the save format and then clears the local scores again, so the value
	 * exists only in the returned bytes and sign-in has to load it.
	 */
	private static byte[] scoreBytes(int standard) {
		Score.setPlayersScore(GameMode.STANDART, standard);
		byte[] bytes = Score.toByteArray();
		Score.loadFromByteArray(new byte[12]);
		return bytes;
	}

	/**
	 * Covers the two sources of the cloud score and how the local and cloud values are merged on a
	 * later sign-in.
	 */
	@Test
	public void signInLoadsTheCloudScoreAndSignOutReturnsToTheSignedOutProfile() {
		// Without a saved snapshot the score comes from the older app state.
		PlayStore.putAppState(ACCOUNT, 0, scoreBytes(500));
		signIn();
		// The label shows the account name without the part after the at sign.
		assertEquals("player", ((TextView) menu.findViewById(R.id.userAccount)).getText().toString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_out_button).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.sign_in_button).getVisibility());
		assertEquals(ACCOUNT, menu.getAccountName());
		assertEquals(500, Score.getPlayersScore(GameMode.STANDART));
		assertEquals(ACCOUNT, Score.getAccountId());

		// The next start connects by itself.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertTrue(menu.isSignedIn());
		// Signed in with the same account again, the local score goes up to the cloud.
		Score.setPlayersScore(GameMode.STANDART, 640);
		// The local 640 is above the cloud 500, so this sign-in pushes 640 to both the leaderboard
		// and the snapshot.
		signIn();
		assertEquals(640, (long) PlayStore.leaderboardScore(ACCOUNT, menu.getString(R.string.leaderboard_standart_mode)));
		// Loading the snapshot back overwrites the local score, so the 640 checked below can only
		// have come from the cloud.
		Score.loadFromByteArray(PlayStore.snapshot(ACCOUNT, MainMenuActivity.SCORE_SAVE_NAME));
		assertEquals(640, Score.getPlayersScore(GameMode.STANDART));

		menu.findViewById(R.id.sign_out_button).performClick();
		assertEquals(menu.getString(R.string.not_signed_in), ((TextView) menu.findViewById(R.id.userAccount)).getText().toString());
		assertEquals("", menu.getAccountName());
		assertEquals("", Score.getAccountId());
		// A start after signing out must not reconnect by itself, unlike the start above.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertFalse(menu.isSignedIn());
	}

	@Test
	public void achievementsAndLeaderboardsOpenThePlayScreensOnlyWhenSignedIn() {
		menu.findViewById(R.id.achievementsButton).performClick();
		assertEquals(menu.getString(R.string.sign_in_to_enable_achievements),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Signed out, the click only shows the dialog and starts no activity.
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
		signIn();
		menu.findViewById(R.id.achievementsButton).performClick();
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// leaderboards screen.
		assertTrue(shadowOf(menu).getNextStartedActivity() != null);
		menu.findViewById(R.id.leaderboardsButton).performClick();
		assertTrue(shadowOf(menu).getNextStartedActivity() != null);
	}

	@Test
	public void rankedGameShowsItsRewardsAndBooksTheResult() throws Exception {
		signIn();
		menu.findViewById(R.id.newGameButton).performClick();
		AppTestSupport.idle();
		menu.findViewById(R.id.btnStandartMode).performClick();
		AppTestSupport.idle();
		menu.findViewById(R.id.rankedBtn).performClick();
		// The draw reward for a player at 0 against the easy computer's score on a medium board,
		// which this mode screen uses; the panel text and the final booking must both match it.
		int drawReward = Score.getScoreDiff(0, Score.getAIScore(GameMode.STANDART, PlayerType.COMPUTER_EASY),
				Score.Result.DRAW, GameMode.STANDART, BoardSize.MEDIUM);
		assertEquals(menu.getString(R.string.draw) + ": +" + drawReward, ((TextView) menu.findViewById(R.id.drawCap)).getText().toString());
		// The first ranked game puts the human on red; the end of this test checks that the colour
		// switches.
		assertEquals(menu.getString(R.string.play_as_red), ((TextView) menu.findViewById(R.id.ranked_color_text)).getText().toString());
		menu.findViewById(R.id.view_leaderboards).performClick();
		// The leaderboard button opens the leaderboard of the chosen mode, passed as the
		// leaderboardId extra.
		assertEquals(menu.getString(R.string.leaderboard_standart_mode), shadowOf(menu).getNextStartedActivity().getStringExtra("leaderboardId"));
		menu.findViewById(R.id.startButton).performClick();
		GameActivity game = AppTestSupport.openGame(shadowOf(menu).getNextStartedActivity());
		GameControl gc = GameControl.getInstance();
		assertTrue(gc.isRanked());
		assertEquals(PlayerType.HUMAN, gc.getRedPlayer());

		// One token each is left: the game ends after two turns, on a draw.
		AppTestSupport.leaveTokens(1);
		// Red's 1 on (6, 6), then the computer plays its last token, which ends the game on a
		// draw.
		AppTestSupport.playByTouch(game, -1, 6, 6);
		AppTestSupport.waitForEnd(game);
		assertEquals(GameState.DRAW, gc.getGameState());
		Intent summary = tapOkForTheSummary(game);
		assertEquals(ScoreSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals(drawReward, summary.getIntExtra("totalChange", 0));
		// The score started at 0, so after the game it equals the reward, locally and on the
		// leaderboard.
		assertEquals(drawReward, Score.getPlayersScore(GameMode.STANDART));
		assertEquals(drawReward, (long) PlayStore.leaderboardScore(ACCOUNT, menu.getString(R.string.leaderboard_standart_mode)));

		// Built from the summary intent, the same way the game starts it.
		ScoreSummaryActivity screen = Robolectric.buildActivity(ScoreSummaryActivity.class, summary).setup().get();
		// The summary animates its lines first; OK shows only at the end, so the test waits up to
		// 20 seconds.
		AppTestSupport.waitFor(() -> screen.findViewById(R.id.okButton).getVisibility() == View.VISIBLE, 20000);
		assertEquals(String.valueOf(drawReward),
				((TextView) screen.findViewById(R.id.line_score).findViewById(R.id.value)).getText().toString());
		screen.findViewById(R.id.okButton).performClick();
		assertTrue(screen.isFinishing());

		// The human plays the other colour in the next ranked game.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.newGameButton).performClick();
		AppTestSupport.idle();
		menu.findViewById(R.id.btnStandartMode).performClick();
		AppTestSupport.idle();
		// After a ranked game the colour switches, so the second game offers blue.
		assertEquals(menu.getString(R.string.play_as_blue), ((TextView) menu.findViewById(R.id.ranked_color_text)).getText().toString());
	}

	/**
	 * A ranked game saved by an earlier session, red (the human) to move with a single token left,
	 * and the board set so that red's 1 on (5, 5) completes the given red diagonals.
	 */
	private GameActivity continueSavedRankedGame(GameMode mode, int diagonals, int redScore, int blueScore, int undosSpent) {
		Board board = new Board(mode, BoardSize.SMALL);
		// Two opening turns; the javadoc describes the position that follows them.
		board.playTurn(new Turn(10, 5, -2));
		board.playTurn(new Turn(0, 5, 2));
		// Each corner starts one three-cell diagonal running toward the centre.
		int[][] corners = {{1, 1}, {1, 9}, {9, 1}, {9, 9}};
		for (int d = 0; d < diagonals; d++) {
			for (int i = 0; i < 3; i++) {
				// signum steps one cell toward row and column 5; from (1, 9) the cells are (1, 9),
				// (2, 8) and (3, 7), each given a -1, the same sign as the red 1 passed to
				// playByTouch.
				board.getCell(corners[d][0] + i * Integer.signum(5 - corners[d][0]), corners[d][1] + i * Integer.signum(5 - corners[d][1])).addValue((byte) -1);
			}
		}
		// Red is the human, blue the easy computer, the game is in progress on a small board, and
		// the red and blue scores go in as given.
		ExtendedSituation sit = new ExtendedSituation(board, new int[6], new int[] {1, 0, 0, 0, 0, 0}, new boolean[6], new boolean[6],
				false, redScore, blueScore, null, null, null, PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameState.IN_PROGRESS, BoardSize.SMALL);
		BackupPackage saved = new BackupPackage(mode, true, ACCOUNT);
		saved.pushTurn(sit);
		// Each spent undo lowers the later rating change; three give the -30 undo modifier checked
		// in the sudden-death test.
		for (int i = 0; i < undosSpent; i++) {
			saved.spendUndo();
		}
		// Stored like an earlier session's game, so Continue on the menu picks it up after
		// sign-in.
		SettingsStorage.storeGame(saved);

		signIn();
		menu.findViewById(R.id.continueButton).performClick();
		GameActivity game = AppTestSupport.openGame(shadowOf(menu).getNextStartedActivity());
		// The resumed game opens behind a resume screen; this tap dismisses it so the board takes
		// touches.
		game.findViewById(R.id.resumeScreen).performClick();
		return game;
	}

	/**
	 * Plays the red 1 on (5, 5) that the saved board is set up for, waits for the end and returns
	 * the summary intent.
	 */
	private Intent finishWithRedOneInTheMiddle(GameActivity game) throws InterruptedException {
		AppTestSupport.playByTouch(game, -1, 5, 5);
		AppTestSupport.waitForEnd(game);
		return tapOkForTheSummary(game);
	}

	/** The ranked result is scored on a worker once the score is loaded; the game then closes. */
	private static Intent tapOkForTheSummary(GameActivity game) throws InterruptedException {
		game.findViewById(R.id.okButton).performClick();
		// Scoring runs on a worker, so the test waits up to 10 seconds for the game to close
		// before reading the intent it started.
		AppTestSupport.waitFor(game::isFinishing, 10000);
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void okBeforeTheScoreHasLoadedWaitsForIt() throws Exception {
		GameActivity game = continueSavedRankedGame(GameMode.STANDART, 4, 0, 0, 0);
		AppTestSupport.playByTouch(game, -1, 5, 5);
		AppTestSupport.waitForEnd(game);
		// The game comes back after the process was ended: the score loads again on connecting,
		// and OK is tapped before it has arrived.
		Score.setAccountId("");
		// Stopping and starting again makes the game reconnect; with the account id cleared, the
		// score has to load again first.
		game.onStop();
		game.onStart();
		Intent summary = tapOkForTheSummary(game);
		assertEquals(ScoreSummaryActivity.class.getName(), summary.getComponent().getClassName());
		// The account id is back, which shows the score was loaded before the summary opened.
		assertEquals(ACCOUNT, Score.getAccountId());
	}

	@Test
	public void rankedScoreChangeDoublesOnSuddenDeathAndShrinksWithSpentUndos() throws Exception {
		// The plain win for a player at 0 against 500 on a small board; the expected total below
		// scales it.
		int win = Score.getScoreDiff(0, 500, Score.Result.WIN, GameMode.STANDART, BoardSize.SMALL);
		// Sudden death doubles the change; three spent undos take 30% off it.
		Intent summary = finishWithRedOneInTheMiddle(continueSavedRankedGame(GameMode.STANDART, 4, 0, 0, 3));
		assertTrue(summary.getBooleanExtra("suddenDeath", false));
		assertEquals(-30, summary.getIntExtra("undoModif", 0));
		// Doubled, then 70% kept, then rounded: a win of 33 would give round(46.2) = 46.
		assertEquals(Math.round(2 * 70 * win / 100f), summary.getIntExtra("totalChange", 0));
		// The win and its shape reach the achievements.
		for (int id : new int[] {R.string.achievement_my_first_victory, R.string.achievement_sudden_death, R.string.achievement_flawless}) {
			assertTrue(PlayStore.isUnlocked(ACCOUNT, menu.getString(id)));
		}
		// Rising star counts in steps; this first win adds one.
		assertEquals(1, PlayStore.steps(ACCOUNT, menu.getString(R.string.achievement_rising_star)));
	}

	@Test
	public void fortificationMultipliesTheChangeByTheScoreDifference() throws Exception {
		int win = Score.getScoreDiff(0, 500, Score.Result.WIN, GameMode.FORTIFY, BoardSize.SMALL);
		Intent summary = finishWithRedOneInTheMiddle(continueSavedRankedGame(GameMode.FORTIFY, 1, 2, 1, 0));
		// The fortification difference reported for a 2 to 1 position once red's move has
		// completed its diagonal.
		assertEquals(2, summary.getIntExtra("fortDiff", 0));
		assertEquals(0, summary.getIntExtra("undoModif", 0));
		// No undos were spent, so the change is the plain win times the difference of 2.
		assertEquals(2 * win, summary.getIntExtra("totalChange", 0));
		assertEquals(2 * win, Score.getPlayersScore(GameMode.FORTIFY));
	}

	@Test
	public void newGameOverARankedGameBooksTheLossShownInTheQuestion() throws Exception {
		// The cloud score is 900, so signing in through continueSavedRankedGame loads 900 before
		// the loss is computed.
		PlayStore.putSnapshot(ACCOUNT, MainMenuActivity.SCORE_SAVE_NAME, scoreBytes(900));
		// Finishing leaves the ranked game saved and in progress, so the new menu must ask before
		// replacing it.
		continueSavedRankedGame(GameMode.STANDART, 0, 0, 0, 0).finish();
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// The loss that must appear in the dialog and be booked on confirming.
		int loss = Score.getScoreDiff(900, 500, Score.Result.LOSS, GameMode.STANDART, BoardSize.SMALL);
		assertTrue(loss < 0);
		menu.findViewById(R.id.newGameButton).performClick();
		android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(question).getMessage().toString().contains(String.valueOf(loss)));
		// The positive button confirms the new game, which books the loss.
		question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(900 + loss, Score.getPlayersScore(GameMode.STANDART));
		Score.loadFromByteArray(PlayStore.snapshot(ACCOUNT, MainMenuActivity.SCORE_SAVE_NAME));
		assertEquals(900 + loss, Score.getPlayersScore(GameMode.STANDART));
		assertFalse(menu.isGameInProgress());
		// The ranked game saved under the account's preference key is gone, so Continue cannot
		// bring it back to dodge the loss.
		assertEquals("", menu.getPreferences(0).getString(ACCOUNT + "_game", ""));
	}

	@Test
	public void rankedHintAsksFirstAndUndosCountDownToNone() throws Exception {
		signIn();
		// A ranked game started directly for the signed-in account, human red against the easy
		// computer on a small board.
		GameActivity game = AppTestSupport.startGame(PlayerType.HUMAN, PlayerType.COMPUTER_EASY, GameMode.STANDART, BoardSize.SMALL, true, ACCOUNT);
		View help = game.findViewById(R.id.helpButton);
		help.performClick();
		// In a ranked game the hint first asks; confirming spends it and hides the help button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(GameControl.getInstance().isHintSpent());
		assertEquals(View.GONE, help.getVisibility());

		View undo = game.findViewById(R.id.undoButton);
		// Each round plays a red 4, waits for the computer's reply and undoes; the count of undos
		// left after each undo goes from 3 down to 0.
		for (int left = 3; left >= 0; left--) {
			AppTestSupport.playByTouch(game, -4, 5, 5);
			AppTestSupport.waitForHumanTurn();
			undo.performClick();
			assertEquals(left, GameControl.getInstance().getUndosLeft());
			// -1 turns means the board is back at its start, so one undo takes back both the human
			// and the computer turn.
			assertEquals(-1, GameControl.getInstance().getBoard().getNumTurns());
		}
		// With no undos left, the button is disabled.
		assertFalse(undo.isEnabled());

		// The hint stays spent through the undos and a continue.
		game.finish();
		// A new menu whose Continue reloads the saved game, so the spent hint must come from the
		// save.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.continueButton).performClick();
		game = AppTestSupport.openGame(shadowOf(menu).getNextStartedActivity());
		assertTrue(GameControl.getInstance().isHintSpent());
		assertEquals(View.GONE, game.findViewById(R.id.helpButton).getVisibility());
	}

	@Test
	public void shapeAchievementsAndUnlocksMadeWhileDisconnected() {
		// Signed out of the client but with a known user, unlocks wait for the connection.
		braredex.score.AchievementManager.init(null, menu.getResources(), ACCOUNT);
		// Three segments given as endpoint pairs, (0, 0) to (0, 3) to (3, 3) and back to (0, 0),
		// close a triangle.
		braredex.score.AchievementManager.checkForShapeAchievements(java.util.Arrays.asList(
				new CellPosition(0, 0), new CellPosition(0, 3), new CellPosition(0, 3), new CellPosition(3, 3),
				new CellPosition(3, 3), new CellPosition(0, 0)));
		// Not connected yet, so the unlock is held back.
		assertFalse(PlayStore.isUnlocked(ACCOUNT, menu.getString(R.string.achievement_triangle)));
		signIn();
		// The held-back unlock reaches PlayStore once sign-in connects.
		assertTrue(PlayStore.isUnlocked(ACCOUNT, menu.getString(R.string.achievement_triangle)));

		// Two diagonals crossing on a cell between their ends are swords; parallel ones are not.
		braredex.score.AchievementManager.checkForShapeAchievements(java.util.Arrays.asList(
				new CellPosition(0, 0), new CellPosition(0, 3), new CellPosition(0, 3), new CellPosition(3, 3),
				new CellPosition(5, 0), new CellPosition(8, 3), new CellPosition(6, 0), new CellPosition(9, 3)));
		// (5, 0)-(8, 3) and (6, 0)-(9, 3) run side by side without meeting, so there are no
		// swords.
		assertFalse(PlayStore.isUnlocked(ACCOUNT, menu.getString(R.string.achievement_two_swords)));
		braredex.score.AchievementManager.checkForShapeAchievements(java.util.Arrays.asList(
				new CellPosition(5, 0), new CellPosition(8, 3), new CellPosition(8, 1), new CellPosition(5, 4)));
		// (5, 0)-(8, 3) and (8, 1)-(5, 4) cross at (7, 2), inside both segments, so the swords
		// unlock.
		assertTrue(PlayStore.isUnlocked(ACCOUNT, menu.getString(R.string.achievement_two_swords)));
	}
}
