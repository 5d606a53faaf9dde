package braredex.platformSpecific;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Wraps one Bitmap. Every copy this class makes is a new mutable bitmap, so it can be drawn into
 * and recycled without touching the original.
 */
public class ImageAdapter {
	private Bitmap img;

	public ImageAdapter(Bitmap img) {
		this.img = img;
	}

	/**
	 * A blank image to draw into; without transparency its alpha channel is ignored.
	 */
	public ImageAdapter(int width, int height, boolean transparent) {
		img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		img.setHasAlpha(transparent);
	}

	public Bitmap getImg() {
		return img;
	}

	public GraphicsAdapter getGraphics() {
		return new GraphicsAdapter(new Canvas(img));
	}

	public int getWidth() {
		return img.getWidth();
	}

	public int getHeight() {
		return img.getHeight();
	}

	public ImageAdapter getSubimage(int x, int y, int width, int height) {
		Bitmap sub = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(sub).drawBitmap(img, -x, -y, null);
		return new ImageAdapter(sub);
	}

	/**
	 * @param horizontal true mirrors left to right, false top to bottom
	 */
	public ImageAdapter getFlippedCopy(boolean horizontal) {
		Matrix m = new Matrix();
		m.setScale(horizontal ? -1 : 1, horizontal ? 1 : -1);
		return getTransformedCopy(m);
	}

	/**
	 * The copy is as large as the bounding box of the turned image, e.g. a 45° turn of a 10x10
	 * image gives about 14x14.
	 */
	public ImageAdapter getRotatedCopy(int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return getTransformedCopy(m);
	}

	private ImageAdapter getTransformedCopy(Matrix m) {
		RectF bounds = new RectF(0, 0, img.getWidth(), img.getHeight());
		m.mapRect(bounds);
		Bitmap copy = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
				Bitmap.Config.ARGB_8888);
		m.postTranslate(-bounds.left, -bounds.top);
		new Canvas(copy).drawBitmap(img, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return new ImageAdapter(copy);
	}

	public void recycle() {
		img.recycle();
	}
}
