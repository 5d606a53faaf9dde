package braredex.util;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around com.crittercism metadata. Provides a place for data to be stored
 * in the event of a crash.
 */
public class BugHandleMetadata {

	private static JSONObject metadata = new JSONObject();

	/**
	 * Private constructor ensures only the static fields and methods can be
	 * used.
	 */
	private BugHandleMetadata() {
	}

	/**
	 * Stores a new metadata key-value pair and hands the full set to
	 * Crittercism.
	 * 
	 * @param name the key for the data.
	 * 
	 * @param val the value for the data.
	 */
	public static void put(String name, Object val) {
		try {
			metadata.put(name, val);
		} catch (JSONException e) {
			// A failed put (for example a NaN or infinite number) leaves the earlier pairs
			// untouched and sends nothing.
			return;
		}
		// The whole accumulated object is sent each time, so keys from earlier calls stay
		// included.
		Crittercism.setMetadata(metadata);
	}

	/**
	 * Wipes any gathered data.
	 */
	public static void clear() {
		// Nothing is sent here, so the next put sends only keys added after this call.
		metadata = new JSONObject();
	}

}
