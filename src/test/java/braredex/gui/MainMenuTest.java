/*
 * Starts the main menu and checks that each of its ten menu buttons is visible while the continue
 * button stays hidden.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import braredex.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	@Test
	public void startsWithItsMenuButtons() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// Ten buttons, each of which must be VISIBLE, not only present.
		int[] shown = {R.id.newGameButton, R.id.achievementsButton, R.id.leaderboardsButton, R.id.howToPlayButton,
				R.id.removeAdsButton, R.id.helpButton, R.id.settingsButton, R.id.infoButton, R.id.fb_button, R.id.sign_in_button};
		for (int id : shown) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		// No game is in progress at the first start.
		assertEquals(View.GONE, menu.findViewById(R.id.continueButton).getVisibility());
	}
}
