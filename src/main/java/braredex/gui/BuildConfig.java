package braredex.gui;

/**
 * Build configuration flags.
 * Analytics reporting is skipped when DEBUG is true.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
