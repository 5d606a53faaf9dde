/*
 * Lists the phases a game can be in, including three outcomes.
 */
package braredex.game.controller;

public enum GameState {

	NOT_RUNNIG, IN_PROGRESS, BLUE_WON, RED_WON, DRAW
	
	
}
