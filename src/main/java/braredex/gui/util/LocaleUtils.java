package braredex.gui.util;

import java.util.Locale;

public class LocaleUtils {

	private LocaleUtils() {
	}

	/**
	 * @param iso3Lang three-letter ISO 639-2 language code, e.g. "jpn"
	 * @return true when the current locale's language has that code
	 */
	public static boolean IsCurrentLang(String iso3Lang) {
		return Locale.getDefault().getISO3Language().equals(iso3Lang);
	}
}
