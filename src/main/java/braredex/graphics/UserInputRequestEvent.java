package braredex.graphics;

/**
 * Represents a UI event which has to be managed by some 'upper' layer of layers.
 */
public class UserInputRequestEvent {
	/**
	 * Type of the request; fixed at construction with no setter.
	 */
	private UserInputRequestType requestType;

	public UserInputRequestEvent(UserInputRequestType requestType) {
		this.requestType = requestType;
	}

	public UserInputRequestType getRequestType() {
		return requestType;
	}
}
