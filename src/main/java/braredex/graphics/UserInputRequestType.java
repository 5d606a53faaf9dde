/*
 * Lists the kinds of request that a UserInputRequestEvent carries to its listener.
 */
package braredex.graphics;

public enum UserInputRequestType {
	CANCEL_PICK,
	END_OF_GAME,
	CONFIRM_PICK_BLUE,
	CONFIRM_PICK_RED
}
