package braredex.graphics;

/**
 * Manages events represented by the {@link UserInputRequestEvent} class.
 */
public interface UserInputRequestListener {
	/**
	 * Receives an event whose type says which input is wanted.
	 */
	public void userInputRequested(UserInputRequestEvent e);
}
