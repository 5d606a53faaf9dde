package braredex.util;

import braredex.record.RecordView;

/**
 * Records the turn for reporting to crittercism.
 */
public class BugHandleTurnReporter implements RecordView {

	/**
	 * Stores game rounds and turns leading up to a crash.
	 */
	private StringBuilder gameplay = new StringBuilder();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addLine(String line) {

		// Keeps only the text between the first and second colon. A line without text after a
		// colon throws ArrayIndexOutOfBoundsException.
		String[] parts = line.split(":");
		gameplay.append(parts[1]).append(" ");

		// Resends the whole history under one key, replacing the previous value.
		BugHandleMetadata.put("Turns", gameplay.toString());

	}

	/**
	 * Wipes all saved messages.
	 */
	@Override
	public void clear() {
		gameplay = new StringBuilder();
	}

}
