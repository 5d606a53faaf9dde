package braredex.platformSpecific;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import braredex.gui.R;
import braredex.gui.util.LocaleUtils;

/**
 * Loads three typefaces from the app's font assets, whose file names come from string resources
 * looked up by name. It also holds shared colour and sizing constants. The prepare methods apply
 * the decorated typeface, the default colour and a pixel text size to a TextView. initialize must
 * run before any getter or prepare call, or the typefaces are null.
 */
public class FontAndColorManager {
	private static Typeface decFont, stdFont, numFont;
	
	private FontAndColorManager() { }
	
	public static void initialize (Activity act) {
		// The decorated and standard fonts both read the "font" string resource; the numbers font
		// reads "boldFont".
		decFont = Typeface.createFromAsset(act.getAssets(), 
				"fonts/" + act.getString(act.getResources().getIdentifier("font", "string", act.getPackageName())));
		stdFont = Typeface.createFromAsset(act.getAssets(), 
				"fonts/" + act.getString(act.getResources().getIdentifier("font", "string", act.getPackageName())));
		numFont = Typeface.createFromAsset(act.getAssets(), 
				"fonts/" + act.getString(act.getResources().getIdentifier("boldFont", "string", act.getPackageName())));
	}
	
	public static Typeface getDecoratedFont () {
		return decFont;
	}
	
	public static Typeface getStandartFont () {
		return stdFont;
	}
	
	public static Typeface getNumbersFont () {
		return numFont;
	}
	
	/**
	 * Colours are 24-bit RGB with no alpha, so callers OR in 0xFF000000 to make them opaque.
	 */
	public static int DEFAULT_TEXT_COLOR = 0xEAE7DB;
	public static int LIGTH_TEXT_COLOR = 0xEAE7DB;
	public static int MAJOR_HIGHLIGHT = 0xE0502D;
	public static int MAJOR_HIGHLIGHT_DARKER = 0x5B0345;
	public static int MAJOR_HIGHLIGHT_LIGHTER = 0xD26AB9;
	public static int WIN_HIGHLIGHT = 0xAADA16;
	
	public static int RED = 0xDB5327;
	public static int BLUE = 0x0F61A0;
	
	public static int DARK_BG = 0x362721;
	
	/**
	 * The height-based sizing and GraphicsAdapter divide by this value to turn a wanted glyph size
	 * into a font size.
	 */
	public static float TRUE_SIZE_PERCENT = 0.64f;
	
	public static float SIZE_ON_BUTTON =  0.29f;
	
	public static void prepareComponentFont (TextView comp, int height) {
		prepareComponentFont(comp, height, 1, false);
	}
	
	/**
	 * The size is used directly as pixels, with no locale or size-ratio scaling.
	 */
	public static void prepareComponentFontPx (TextView comp, int size) {
		comp.setTypeface(FontAndColorManager.getDecoratedFont());
		comp.setTextColor(0xFF000000 | FontAndColorManager.DEFAULT_TEXT_COLOR);
		comp.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public static void prepareComponentFont (TextView comp, int height, float linesPer, boolean keepColor) {
		comp.setTypeface(FontAndColorManager.getDecoratedFont());
		if (!keepColor)
			comp.setTextColor(0xFF000000 | FontAndColorManager.DEFAULT_TEXT_COLOR);
		if (LocaleUtils.IsCurrentLang("jpn"))
			linesPer *= 0.8f;
		// For a height of 100 and linesPer 1, this gives 100*0.29/0.64 ≈ 45.3, rounded to 45 px;
		// in Japanese linesPer becomes 0.8, giving 36 px.
		comp.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(height * linesPer * FontAndColorManager.SIZE_ON_BUTTON / FontAndColorManager.TRUE_SIZE_PERCENT));
	}

	public static int getDefaultButtonHeight(Resources res) {
		// The dimension resource is already in pixels and is rounded to an int.
		return Math.round(res.getDimension(R.dimen.btn_height));
	}
}
