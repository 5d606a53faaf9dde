/*
 * Help menu with five example-game buttons, a rules button and a scoring-rules button. Each
 * example button is looked up by a generated id and opens ExampleGameActivity with its 1-based
 * "gameId". The rules buttons open HelpActivity with "rules" set to true or false; the scoring one
 * is hidden unless ActivityHandler reports Google Play as available.
 */
package braredex.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SoundPlayer;

public class HelpMenuActivity extends Activity {
	/**
	 * The layout must hold buttons with ids btnExample1 through btnExample5.
	 */
	public static final int EXAMPLE_COUNT = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.help_menu);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHandler.init(this);
		MenuBackground.apply(getWindow());
		
		TextView title = (TextView)findViewById(R.id.helpTitle);
		title.setTypeface(FontAndColorManager.getDecoratedFont());
		TextView exampleText = (TextView)findViewById(R.id.examplesIntro);
		exampleText.setTypeface(FontAndColorManager.getStandartFont());
		
		int btnH = FontAndColorManager.getDefaultButtonHeight(getResources());
		
		//Create example game buttons
		Button[] buttons = new Button[EXAMPLE_COUNT];
		// Shared by all example buttons; each click overwrites "gameId" just before starting, so
		// the clicked button's id is sent.
		final Intent exampleIntent = new Intent(this, ExampleGameActivity.class);
		for(int i = 0; i < EXAMPLE_COUNT; i++) {
			// Copied into a final local so each listener keeps its own value, e.g. i=0 gives game
			// 1.
			final int gameId = i+1;
			buttons[i] = (Button)findViewById(getResources().getIdentifier("btnExample"+gameId, "id", getPackageName()));
			FontAndColorManager.prepareComponentFont(buttons[i], btnH, 0.7f, false);
			// Appends the number to the layout's button text, e.g. "Example " becomes "Example 3".
			buttons[i].setText(buttons[i].getText()+Integer.toString(gameId));
			buttons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SoundPlayer.playSound("click");
					exampleIntent.putExtra("gameId", gameId);
					startActivity(exampleIntent);
				}
			});
		}
		
		Button rules = (Button)findViewById(R.id.rulesButton);
		FontAndColorManager.prepareComponentFont(rules, btnH, 0.8f, false);
		final Intent rulesIntent = new Intent(this, HelpActivity.class);
		rulesIntent.putExtra("rules", true);
		rules.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				startActivity(rulesIntent);
			}
		});
		
		Button scoreRules = (Button)findViewById(R.id.scoreRulesButton);
		if(ActivityHandler.isGooglePlayAvailable()) {
			FontAndColorManager.prepareComponentFont(scoreRules, btnH, 0.8f, false);
			final Intent scoreRulesIntent = new Intent(this, HelpActivity.class);
			scoreRulesIntent.putExtra("rules", false);
			scoreRules.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SoundPlayer.playSound("click");
					startActivity(scoreRulesIntent);
				}
			});
		} else
			scoreRules.setVisibility(View.GONE);
	}
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);
		// Logged each time the menu becomes visible, not only on creation.
		FlurryAgent.logEvent("Help_menu", true);
	}
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHandler.onStop(this);
	}
}
