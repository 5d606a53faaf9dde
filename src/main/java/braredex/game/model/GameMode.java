/*
 * Game variants; Board turns off the four-quartet result and auto-picking in FORTIFY.
 */
package braredex.game.model;

public enum GameMode
{
	STANDART,
	FORTIFY,
	BLIND;
}
