/*
 * Receiver of formatted record lines, one per call, that can also be emptied.
 */
package braredex.record;

public interface RecordView {

	public void addLine(String s);

	public void clear();

}
