/*
 * Declares the redraw, callback-finishing and locking calls that a rendering view must offer.
 */
package braredex.graphics;

public interface RenderingView {
	public void redraw();

	public void forceRedraw();

	public void finishPreviousCallbacks();

	public void setLocked(boolean locked);
}
