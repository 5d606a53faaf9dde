package braredex.graphics.utilities;

/**
 * An axis-aligned rectangle in screen pixels. Callers change its fields in place.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** @return The right edge, one past the last column inside. */
	public int getXMax() {
		return x + width;
	}

	/** @return The bottom edge, one past the last row inside. */
	public int getYMax() {
		return y + height;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < getXMax() && py < getYMax();
	}
}
