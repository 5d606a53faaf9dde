/*
 * Opens the help books from the help menu and moves through their pages with the next and prev
 * buttons and through the seek bar's listener. Each page is checked for its text, its picture and
 * which buttons show. open builds HelpActivity from the intent the menu's button started.
 * assertPage turns the raw page string into plain text and compares it with the start of the text
 * shown.
 */
package braredex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import braredex.AppTestSupport;
import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.score.Score;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpBooksTest {

	private HelpActivity help;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
	}

	@Test
	public void rulesPageWithButtonsAndSeekBarWithinRange() {
		open(R.id.rulesButton);
		String[] texts = help.getResources().getStringArray(R.array.help_texts);
		SeekBar seekBar = help.findViewById(R.id.pageSeekBar);
		// The seek bar's maximum is the index of the last page the book shows.
		int last = seekBar.getMax();
		// Without "howTo" the book stops before its last text, the tutorial's closing page.
		assertEquals(texts.length - 2, last);
		assertPage(texts, 0);
		assertEquals(View.INVISIBLE, help.findViewById(R.id.prevButton).getVisibility());

		Bitmap picture = picture();
		// Each next click must move the seek bar with it and show a picture that differs from the
		// one before, compared with sameAs.
		for (int page = 1; page <= last; page++) {
			help.findViewById(R.id.nextButton).performClick();
			assertPage(texts, page);
			assertEquals(page, seekBar.getProgress());
			assertFalse("picture of page " + page, picture.sameAs(picture()));
			picture = picture();
		}
		assertEquals(View.INVISIBLE, help.findViewById(R.id.nextButton).getVisibility());

		// The listener is called directly with fromUser true, as a drag would; progress 3 opens
		// page 3.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
		assertPage(texts, 3);
		help.findViewById(R.id.prevButton).performClick();
		assertPage(texts, 2);
		// A jump to page 1 and then prev must reach page 0, with the seek bar back at 0 and prev
		// hidden.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1, true);
		help.findViewById(R.id.prevButton).performClick();
		assertPage(texts, 0);
		assertEquals(0, seekBar.getProgress());
		assertEquals(View.INVISIBLE, help.findViewById(R.id.prevButton).getVisibility());
	}

	@Test
	public void scoreRulesListTheComputerLevelsOnTheStandardAndBlindPages() {
		open(R.id.scoreRulesButton);
		String[] texts = help.getResources().getStringArray(R.array.help_texts_score);
		String[] levels = help.getResources().getStringArray(R.array.player_types);
		SeekBar seekBar = help.findViewById(R.id.pageSeekBar);
		// The score book shows every text, so its last page index is the array length minus 1.
		assertEquals(texts.length - 1, seekBar.getMax());
		GameMode[] modes = {GameMode.STANDART, GameMode.FORTIFY, GameMode.BLIND};
		// Pages 6 to 8 map to STANDART, FORTIFY and BLIND through page - 6.
		for (int page = 6; page <= 8; page++) {
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, page, true);
			assertPage(texts, page);
			String shown = ((TextView) help.findViewById(R.id.textView)).getText().toString();
			for (PlayerType level : new PlayerType[] {PlayerType.COMPUTER_VERY_EASY, PlayerType.COMPUTER_EASY,
					PlayerType.COMPUTER_NORMAL, PlayerType.COMPUTER_HARD, PlayerType.COMPUTER_VERY_HARD}) {
				// Level names are indexed by ordinal, so player_types must list names in
				// PlayerType order.
				String line = levels[level.ordinal()] + ": " + Score.getAIScore(modes[page - 6], level);
				// Each "name: score" line must show on pages 6 and 8 and must not show on page 7,
				// the FORTIFY page.
				assertEquals(line, page != 7, shown.contains(line));
			}
		}
	}

	private void open(int button) {
		HelpMenuActivity menu = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
		menu.findViewById(button).performClick();
		help = Robolectric.buildActivity(HelpActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private Bitmap picture() {
		// Expects the image view to hold a BitmapDrawable; any other drawable throws
		// ClassCastException here.
		return ((BitmapDrawable) ((ImageView) help.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	/** The page's text is shown as HTML: "^" breaks paragraphs and "[word]" is highlighted. */
	private void assertPage(String[] texts, int page) {
		// Brackets are dropped so that highlighted words match as plain text; startsWith allows
		// text added after the page, such as the level lines.
		String expected = Html.fromHtml(texts[page].replace("^", "<br/><br/>").replace("[", "").replace("]", "")).toString();
		String shown = ((TextView) help.findViewById(R.id.textView)).getText().toString();
		assertTrue("page " + page + ": " + shown, shown.startsWith(expected));
	}
}
