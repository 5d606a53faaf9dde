package braredex.platformSpecific;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import braredex.graphics.FontStyle;
import braredex.graphics.utilities.Rectangle;

/**
 * Wraps one Canvas with a single shared Paint. Font, colour, alpha and stroke settings persist
 * into every later draw.
 */
public class GraphicsAdapter {
	private Canvas c;
	private Paint paint;

	public GraphicsAdapter(Canvas c) {
		this.c = c;
		// Anti-aliasing and dithering apply to all text, shapes and bitmaps drawn through this
		// adapter.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	}

	/**
	 * Set the drawbuffer's background colour.
	 * 
	 * @param rgb the colour to set.
	 */
	public void setBackground(int rgb) {
		// Forces full opacity so a plain RGB value fills the canvas.
		c.drawColor(0xFF000000 | rgb);
	}

	/**
	 * Set the font and font size to the given values.
	 * 
	 * @param fontStyle the necessary styling
	 * @param size the font's size
	 */
	public void setFont (FontStyle fontStyle, float size) {
		switch (fontStyle)
		{
			// The standard font size is used as given. Decorated and number fonts are enlarged by
			// 1 / TRUE_SIZE_PERCENT, so 32 becomes 50.
			case STANDART: {
				paint.setTypeface(FontAndColorManager.getStandartFont());
				paint.setTextSize(size);
			}
			break;
			case DECORATED: {
				paint.setTypeface(FontAndColorManager.getDecoratedFont());
				paint.setTextSize(size / FontAndColorManager.TRUE_SIZE_PERCENT);
			}
			break;
			case NUMBERS: {
				paint.setTypeface(FontAndColorManager.getNumbersFont());
				paint.setTextSize(size / FontAndColorManager.TRUE_SIZE_PERCENT);
			}
			break;
		}
	}
	
	/**
	 * Draws a string to the given position
	 * 
	 * @param text  the word or phrase displayed on the screen
	 * @param x     the x position
	 * @param y     the y position
	 */		
	public void drawString (String text, float x, float y) {
		c.drawText(text, x, y, paint);
	}
	
	/**
	 * Draws the specified image at the specified location.
	 * 
	 * @param img the image.
	 * @param x the X coordinate.
	 * @param y the Y coordinate.
	 */
	public void drawImage(ImageAdapter img, int x, int y) {
		if (img != null && img.getImg() != null) {
			// Alpha is reset because the shared Paint may still carry a lower value from a
			// transparent draw.
			paint.setAlpha(255);
			c.drawBitmap(img.getImg(), x, y, paint);
		}
	}
	
	public void drawTransparentImage(ImageAdapter img, int x, int y, float alpha) {
		if (img != null && img.getImg() != null) {
			// alpha in 0..1 maps to 0..255, so 0.5 gives 128.
			paint.setAlpha(Math.round(alpha * 255));
			c.drawBitmap(img.getImg(), x, y, paint);
		}
	}
	
	/**
	 * Draws the specified image at the specified area.
	 * 
	 * @param img the image.
	 * @param x the X coordinate.
	 * @param y the Y coordinate.
	 * @param width the width.
	 * @param height the height.
	 */
	public void drawAndResizeImage(ImageAdapter img, float x, float y, float width, float height) {
		if (img != null && img.getImg() != null) {
			paint.setAlpha(255);
			// A null source rectangle draws the whole bitmap scaled into the target area.
			c.drawBitmap(img.getImg(), null, new RectF(x, y, x + width, y + height), paint);
		}
	}

	public void drawAndResizeTransparentImage(ImageAdapter img, float x, float y, float width, float height, float alpha) {
		if (img != null && img.getImg() != null) {
			paint.setAlpha(Math.round(alpha * 255));
			c.drawBitmap(img.getImg(), null, new RectF(x, y, x + width, y + height), paint);
		}
	}

	
	/**
	 * sets color from the provided parameters
	 */
	public void setColor(int RGB) {
		// This overwrites any alpha left on the Paint, so later draws are opaque.
		paint.setColor(0xFF000000 | RGB);
	}
	
	/**
	 * Sets the drawing colour together with its transparency.
	 *  
	 * @param clr the (24-bit) RGB value to set.
	 * @param alpha the transperancy [0-1]
	 */
	public void setTransparentColor (int clr, float alpha) {
		alpha = 255 * alpha;
		int a = (int)alpha;

		// Multiplying by 0x01000000 shifts the alpha into the top byte. For example, 0.5 truncates
		// to 127, giving 0x7F in that byte.
		paint.setColor ( clr | (a) * (0x01000000));
	}

	
	///// Shape drawing /////
	
	/**
	 * Draws a line from (x1,y1) to (x2,y2) with the current color, and line width
	 * 
	 * @param x1    starting point x
	 * @param y1    starting point y
	 * @param x2    end point x
	 * @param y2    end point y
	 */
	public void drawLine (float x1, float y1, float x2, float y2) {
		c.drawLine(x1, y1, x2, y2, paint);
	}
	
	/**
	 * Draws an ellipse from (x,y) with ((w,h)).
	 * 
	 * @param x    starting point x
	 * @param y    starting point y
	 * @param w    width
	 * @param h    height
	 * @param filled or not
	 */
	public void drawEllipse (float x, float y, float w, float h, boolean filled) {
		// Style is put back to FILL afterwards so text and later shapes draw filled.
		paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
		c.drawOval(new RectF (x, y, x + w, y + h), paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Calculates the given string's width
	 * @param text the string to check
	 * @return the width of the text on the screen
	 */
	public int getStringWidth(String text) {
		Rect out = new Rect();
		// Measures the tight glyph bounds in the current font, which can differ from the advance
		// width used when drawing.
		paint.getTextBounds(text, 0, text.length(), out);
		return out.width();
	}

	/**
	 * Draws a rectangle from (x,y) with ((w,h)).
	 * 
	 * @param x    starting point x
	 * @param y    starting point y
	 * @param w    width
	 * @param h    height
	 * @param filled or not
	 */
	public void drawRect (float x, float y, float w, float h, boolean filled) {
		// Style is put back to FILL afterwards so text and later shapes draw filled.
		paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
		c.drawRect(x, y, x + w, y + h, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws a rectangle from (x,y) with ((w,h)).
	 * 
	 * @param rect rectangle to draw.
	 * @param filled or not
	 */
	public void drawRect (Rectangle rect, boolean filled) {
		drawRect (rect.x, rect.y, rect.width, rect.height, filled);
	}

	/**
	 * Set graphics curves' line style 
	 * 
	 * @param width of the line
	 * @param round if true then line caps will be round
	 */
	public void setStroke(float width, boolean round) {
		paint.setStrokeWidth(width);
		// Applies to lines and stroked outlines drawn later.
		paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
	}
}
