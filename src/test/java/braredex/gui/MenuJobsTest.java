/*
 * Drives the main menu's buttons and the screens they open: help, settings, info, donation and
 * new-game setup. click presses a button, runs AppTestSupport.idle and returns the next started
 * intent, which a test either checks or passes to Robolectric to build the target activity. To
 * check saved choices, a test calls GlobalSettings.restore(null) and builds a new menu that reads
 * them back. setUp starts each test from freshProcess and a new menu.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import braredex.AppTestSupport;
import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.BoardSize;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private MainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	private Intent click(int id) {
		// Returns null when the click starts no activity; the setup clicks below ignore the
		// result.
		menu.findViewById(id).performClick();
		AppTestSupport.idle();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void toolbarAndMenuButtonsOpenTheirScreens() {
		assertEquals(HelpMenuActivity.class.getName(), click(R.id.helpButton).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), click(R.id.settingsButton).getComponent().getClassName());
		assertEquals(InfoActivity.class.getName(), click(R.id.infoButton).getComponent().getClassName());
		// The web button must start an ACTION_VIEW intent with data rather than an activity of the
		// app.
		Intent facebook = click(R.id.fb_button);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertTrue(facebook.getData() != null);
		Intent tutorial = click(R.id.howToPlayButton);
		assertEquals(GameActivity.class.getName(), tutorial.getComponent().getClassName());
		// The tutorial reuses GameActivity and is told apart only by the "tutorial" extra.
		assertTrue(tutorial.getBooleanExtra("tutorial", false));
		Intent donate = click(R.id.removeAdsButton);
		assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
		assertTrue(donate.getBooleanExtra("fromMenu", false));
	}

	@Test
	public void newGameSetupStartsTheChosenGameAndKeepsTheChoices() {
		click(R.id.newGameButton);
		click(R.id.helpButtonFort);
		// The mode's help button opens a dialog titled with the mode's name; it is dismissed
		// before setup goes on.
		String tooltip = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
		assertEquals(menu.getString(R.string.fort_mode), tooltip);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		click(R.id.btnFortMode);
		assertEquals(menu.getString(R.string.fort_mode), ((TextView) menu.findViewById(R.id.title)).getText().toString());
		// Ranked play needs a signed-in account.
		assertFalse(menu.findViewById(R.id.rankedBtn).isEnabled());
		pickPlayer(R.id.blackPicker, PlayerType.COMPUTER_HARD);
		pickPlayer(R.id.whitePicker, PlayerType.HUMAN);
		menu.findViewById(R.id.bLarge).performClick();

		// Pressing start sets up the GameControl singleton with the chosen mode, size and players
		// before the activity opens.
		Intent game = click(R.id.startButton);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		GameControl gc = GameControl.getInstance();
		assertEquals(GameMode.FORTIFY, gc.getMode());
		assertEquals(BoardSize.LARGE, gc.getBoardSize());
		assertEquals(PlayerType.COMPUTER_HARD, gc.getRedPlayer());
		assertEquals(PlayerType.HUMAN, gc.getBluePlayer());

		// The next start of the app shows the same choices for this mode.
		GlobalSettings.restore(null);
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(R.id.newGameButton);
		click(R.id.btnFortMode);
		// Spinner positions are PlayerType ordinals, so the saved players come back as positions.
		assertEquals(PlayerType.COMPUTER_HARD.ordinal(), picker(R.id.blackPicker).getSelectedItemPosition());
		assertEquals(PlayerType.HUMAN.ordinal(), picker(R.id.whitePicker).getSelectedItemPosition());
		assertTrue(((android.widget.RadioButton) menu.findViewById(R.id.bLarge)).isChecked());

		// Back walks setup -> modes -> menu.
		back();
		// findViewById only shows that the view is in the current layout: after one back the mode
		// buttons are there, after two the menu's new-game button.
		assertTrue(menu.findViewById(R.id.btnStandartMode) != null);
		back();
		assertTrue(menu.findViewById(R.id.newGameButton) != null);
	}

	private Spinner picker(int containerId) {
		// Every picker holds a spinner with the shared id pickerSpinner, so the lookup is made
		// inside the given container.
		return (Spinner) menu.findViewById(containerId).findViewById(R.id.pickerSpinner);
	}

	private void pickPlayer(int containerId, PlayerType type) {
		Spinner spinner = picker(containerId);
		spinner.setSelection(type.ordinal());
		// Idles after setSelection, since the spinner delivers its selection callback later rather
		// than at once.
		AppTestSupport.idle();
	}

	private void back() {
		// onKeyDown is called directly with a back press and not sent through the window.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
	}

	@Test
	public void settingsStoreOnOkAndRestoreOnCancel() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, click(R.id.settingsButton)).setup().get();
		((SeekBar) settings.findViewById(R.id.musicVolumeBar)).setProgress(30);
		// The volume changes while the bar moves, before OK: progress 30 gives 0.3, so progress /
		// 100.
		assertEquals(0.3f, GlobalSettings.getInstance().getMusicVolume(), 0.001f);
		((SeekBar) settings.findViewById(R.id.soundVolumeBar)).setProgress(40);
		((Spinner) settings.findViewById(R.id.turnConfirming).findViewById(R.id.pickerSpinner)).setSelection(1);
		// OK must store the settings and close the screen.
		settings.findViewById(R.id.confirmButton).performClick();
		assertTrue(settings.isFinishing());

		// Read again at the next start.
		GlobalSettings.restore(null);
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(0.4f, GlobalSettings.getInstance().getSoundVolume(), 0.001f);
		assertEquals(0.3f, GlobalSettings.getInstance().getMusicVolume(), 0.001f);
		// Turn-confirming choice 1 turns on confirming with the button.
		assertTrue(GlobalSettings.getInstance().isConfirmWithButtonEnabled());

		settings = Robolectric.buildActivity(SettingsActivity.class, click(R.id.settingsButton)).setup().get();
		((SeekBar) settings.findViewById(R.id.soundVolumeBar)).setProgress(90);
		// Cancel brings back 0.4 even though the bar was moved to 90, which would have given 0.9.
		settings.findViewById(R.id.cancelButton).performClick();
		assertEquals(0.4f, GlobalSettings.getInstance().getSoundVolume(), 0.001f);
	}

	@Test
	public void infoShowsTheVersion() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, click(R.id.infoButton)).setup().get();
		// The version line is the version label, one space and the version the test expects.
		assertEquals(menu.getString(R.string.version) + " 1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.textView)).getText().length() > 0);
	}

	@Test
	public void donationWalksTheAmountsAndTheBillingAnswersUnpaid() {
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, click(R.id.removeAdsButton)).setup().get();
		TextView amount = (TextView) donate.findViewById(R.id.amountText);
		assertEquals("$3", amount.getText().toString());
		// Ten presses reach the last amount, where next hides; one prev steps back an amount.
		for (int i = 0; i < 10; i++) {
			donate.findViewById(R.id.nextButton).performClick();
		}
		assertEquals("$15", amount.getText().toString());
		assertEquals(View.INVISIBLE, donate.findViewById(R.id.nextButton).getVisibility());
		donate.findViewById(R.id.prevButton).performClick();
		assertEquals("$10", amount.getText().toString());

		donate.findViewById(R.id.donateBtn).performClick();
		AppTestSupport.idle();
		// The donation click leaves ad removal off, and the screen stays open.
		assertFalse(GlobalSettings.getInstance().isAdRemovalActive());
		assertFalse(donate.isFinishing());

		donate.findViewById(R.id.backBtn).performClick();
		assertTrue(donate.isFinishing());
		// The back button closes the screen and logs the close event under the tag the test reads.
		assertTrue(logged("FlurryStandIn", "DONATION_MENU_CLOSED"));
	}

	/**
	 * Matches any message that contains text, unlike the exact match in ExampleGameTest; it is
	 * package-private so other tests here can call it.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
