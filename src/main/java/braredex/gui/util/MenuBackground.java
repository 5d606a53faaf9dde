package braredex.gui.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Window;

import braredex.gui.R;

/**
 * Window backgrounds of the menu screens: one for the main menu and one for all other menus. A
 * fading change cross-fades from the background shown before.
 */
public class MenuBackground {
	private static final int FADE_MILLIS = 250;

	private MenuBackground() {
	}

	public static void apply(Window window) {
		apply(window, false);
	}

	public static void apply(Window window, boolean fade) {
		setBackground(window, R.drawable.bg_menu, fade);
	}

	public static void applyMain(Window window) {
		applyMain(window, false);
	}

	public static void applyMain(Window window, boolean fade) {
		setBackground(window, R.drawable.bg_main_menu, fade);
	}

	private static void setBackground(Window window, int resId, boolean fade) {
		Drawable next = window.getContext().getResources().getDrawable(resId);
		Drawable current = window.getDecorView().getBackground();
		// A finished fade is replaced by its end picture, so fades never nest.
		if (current instanceof TransitionDrawable) {
			current = ((TransitionDrawable) current).getDrawable(1);
		}
		if (fade && current != null) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] {current, next});
			window.setBackgroundDrawable(transition);
			transition.startTransition(FADE_MILLIS);
		} else {
			window.setBackgroundDrawable(next);
		}
	}
}
