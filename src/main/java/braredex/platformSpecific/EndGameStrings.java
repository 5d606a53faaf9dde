package braredex.platformSpecific;

import android.content.Context;

import braredex.game.controller.GameState;
import braredex.gui.R;

/**
 * Maps a finished game's state to its localized result text. initialize must run before getString.
 */
public class EndGameStrings {
	private static Context context;
	
	public static void initialize (Context context) {
		EndGameStrings.context = context;
	}
	
	private EndGameStrings () {}
	
	/**
	 * @param gs the game state 
	 * @return the string what to display at the end of the game
	 */
	public static String getString(GameState gs) {
		String ret;
		switch (gs) {
		case RED_WON:
			ret = context.getString(R.string.red_won);
			break;
		case BLUE_WON:
			ret =  context.getString(R.string.blue_won);
			break;
		case DRAW:
			ret =  context.getString(R.string.draw);
			break;
		// Any state that is not a finished result yields an empty string.
		default:
			ret = "";
		}
						
		return ret;
	}
}
