/*
 * Three board sizes that Board maps to side lengths 11, 13 and 14.
 */
package braredex.game.model;

public enum BoardSize
{
	SMALL,
	MEDIUM,
	LARGE;
}
