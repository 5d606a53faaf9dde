/*
 * Builds the mode selection panel with one toggle button for each of STANDART, FORTIFY and BLIND,
 * kept in modeButtons so that toggleButton can check only the chosen one. Pressing a mode asks the
 * host MainMenuActivity to switch to setup for that mode and then marks that button. The host must
 * be a MainMenuActivity, because every handler casts getActivity() to it. Each help button opens a
 * dialog built from one entry of the help_texts_score array.
 */
package braredex.gui;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.EnumMap;
import java.util.Map;

import braredex.game.model.GameMode;
import braredex.gui.util.LocaleUtils;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;

public class GameModeFragment extends Fragment {
	private Map<GameMode, ToggleButton> modeButtons = new EnumMap<GameMode, ToggleButton>(GameMode.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.game_mode, container, false);
		
		ToggleButton standartModeBtn = (ToggleButton) v.findViewById(R.id.btnStandartMode);
		modeButtons.put(GameMode.STANDART, standartModeBtn);
		TextView title = (TextView) v.findViewById(R.id.modeTitle);
		// Some layouts have no title; in tablet mode it is hidden.
		if (title != null) {
			if (((MainMenuActivity)getActivity()).isTabletMode())
				title.setVisibility(View.GONE);
			else
				title.setTypeface(FontAndColorManager.getDecoratedFont());
		}
		standartModeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				MainMenuActivity mainMenu = (MainMenuActivity) getActivity();
				mainMenu.switchToGameSetup(GameMode.STANDART);
				toggleButton(GameMode.STANDART);
			}
		});
		
		ToggleButton fortModeBtn = (ToggleButton) v.findViewById(R.id.btnFortMode);
		modeButtons.put(GameMode.FORTIFY, fortModeBtn);
		fortModeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				MainMenuActivity mainMenu = (MainMenuActivity) getActivity();
				mainMenu.switchToGameSetup(GameMode.FORTIFY);
				toggleButton(GameMode.FORTIFY);
			}
		});
		
		ToggleButton blindModeBtn = (ToggleButton) v.findViewById(R.id.btnBlindMode);
		modeButtons.put(GameMode.BLIND, blindModeBtn);
		blindModeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				MainMenuActivity mainMenu = (MainMenuActivity) getActivity();
				mainMenu.switchToGameSetup(GameMode.BLIND);
				toggleButton(GameMode.BLIND);
			}
		});
		
		//text size
		int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		float btnScale = 1.0f;
		// When the current language is "deu", mode button text is scaled to 85 percent.
		if (LocaleUtils.IsCurrentLang("deu")) btnScale = 0.85f; 
		FontAndColorManager.prepareComponentFont(standartModeBtn, btnHeight, btnScale, false);
		FontAndColorManager.prepareComponentFont(fortModeBtn, btnHeight, btnScale, false);
		FontAndColorManager.prepareComponentFont(blindModeBtn, btnHeight, btnScale, false);
		
		// In tablet mode the saved preferred mode is checked as soon as the panel is built.
		if (((MainMenuActivity)getActivity()).isTabletMode()) {
			//only in tablet mode open the last picked mode!
			toggleButton(SettingsStorage.getPreferedMode());
		}
		
		//icons
		setupButtonIcon(standartModeBtn, R.drawable.mode_standart);
		setupButtonIcon(fortModeBtn, R.drawable.mode_fort);
		setupButtonIcon(blindModeBtn, R.drawable.mode_blind);
		
		//help buttons listeners
		v.findViewById(R.id.helpButtonStd).setOnClickListener(new TooltipBtnListener(6));
		v.findViewById(R.id.helpButtonFort).setOnClickListener(new TooltipBtnListener(7));
		v.findViewById(R.id.helpButtonBlind).setOnClickListener(new TooltipBtnListener(8));
		
		return v;
	}

	
	/**
	 * Checks the button for the given mode and unchecks the rest; a mode without a button leaves
	 * every button unchecked.
	 */
	public void toggleButton(GameMode mode) {
		for (Map.Entry<GameMode, ToggleButton> entry : modeButtons.entrySet()) {
			GameMode gameMode = entry.getKey();
			ToggleButton toggleButton = entry.getValue();
			toggleButton.setChecked(gameMode == mode);
		}
	}
	
	
	private class TooltipBtnListener implements OnClickListener {
		
		private int helpPage;
		
		public TooltipBtnListener(int helpPage) {
			this.helpPage = helpPage;
		}
		
		public void onClick(View v) {
			SoundPlayer.playSound("click");
			// An entry split on "^" gives the title with its bold tags removed, then the body; a
			// third part is appended only when Google Play is available. Square brackets become
			// bold tags before Html.fromHtml renders the text, and pages 6, 7 and 8 hold the three
			// mode entries.
			String[] helpPages = getResources().getStringArray(R.array.help_texts_score);
			
			String paragraphs[] = helpPages[helpPage].split("\\^");
			
			String title = paragraphs[0].replace("<b>", "").replace("</b>", "");
			String text = paragraphs[1];
			if (ActivityHandler.isGooglePlayAvailable()) {
				text += "<br/><br/>" + paragraphs[2];
			}
			text = text.replace("[", "<b>").replace("]", "</b>");

			AlertDialog.Builder msgDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(), R.style.dialogTheme));
			msgDialog.setTitle(title);
			msgDialog.setMessage(Html.fromHtml(text));
			msgDialog.setNeutralButton(R.string.ok, null);
			msgDialog.show();
		}
	}
	
	private void setupButtonIcon(Button btn, int iconRes) {
		Drawable drawable = getResources().getDrawable(iconRes);
		// The bounds are half the intrinsic size and are required because setCompoundDrawables
		// does not size the image itself. getDrawable on the ScaleDrawable returns this wrapped
		// drawable, so the button shows the half-size original.
		drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.5), (int) (drawable.getIntrinsicHeight() * 0.5));
		ScaleDrawable sd = new ScaleDrawable(drawable, 0, 60, 60);
		btn.setCompoundDrawables(sd.getDrawable(), null, null, null);
	}
}
