package braredex.platformSpecific;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Works out the screen diagonal in inches once from the default display's metrics, and caches a
 * small-screen flag and a maximum player-UI scale. initialize must run before the getters.
 */
public class DeviceSpecs {
	private static boolean smallScreen;
	private static float maxPlayerUIScale;
	
	public static void initialize (WindowManager wm) {
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		 
		double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
		float screenInches = (float) Math.sqrt(x+y);

		smallScreen = screenInches <= 8;
		// Scale 1.5 below 6.4 inches and 1.0 above 10, linear in between; an 8-inch screen gives 1
		// + 2*0.5/3.6 ≈ 1.28.
		if (screenInches < 6.4)
			maxPlayerUIScale = 1.5f;
		else if (screenInches > 10)
			maxPlayerUIScale = 1.0f;
		else
			maxPlayerUIScale = 1.0f + (10 - screenInches) * 0.5f / 3.6f;
	}

	private DeviceSpecs () { }
	
	public static boolean hasSmallScreen () {
		return smallScreen;
	}
	
	public static float maxPlayerUIScaling () {
		return maxPlayerUIScale;
	}

	public static boolean isMobile () { return true; }	
}
