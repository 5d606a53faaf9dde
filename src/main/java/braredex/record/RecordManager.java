/*
 * Turns each reported move into one text line and passes it to a single static RecordView; nothing
 * happens while no view is set.
 */
package braredex.record;

import braredex.game.model.Turn;

public class RecordManager {

	private static RecordView recordView;

	private RecordManager() {}

	public static void setRecordView(RecordView view) {
		recordView = view;
	}

	public static void reportTurn(Turn t, int count) {
		if(recordView != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Turn ").append(count).append(": ");
			sb.append(t.token > 0 ? "W" : "B" ).append(Math.abs(t.token)).append("->");
			// Columns count from 'A' and rows print as 14 - row, so token -2 at row 3, col 2 gives
			// "B2->C11".
			sb.append(Character.toChars(t.col + 'A')).append(14 - t.row);

			recordView.addLine(sb.toString());
		}
	}

	public static void clearView() {
		if(recordView != null)
			recordView.clear();
	}

}
