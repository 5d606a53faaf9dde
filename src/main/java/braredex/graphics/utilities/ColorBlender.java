package braredex.graphics.utilities;

/**
 * A helper class to assist with blending between two colors.
 * 
 */
public class ColorBlender {

	/**
	 * Hidden constructor.
	 */
	private ColorBlender() {
	}

	/**
	 * Blend between the two provided colors over the provided factor usin a
	 * simple weighted average of the colors. Returns the resulting RGB value.
	 * 
	 * @param c1
	 *            – The source color.
	 * @param c2
	 *            – The destination color.
	 * @param t
	 *            – A value in the range of [0, 1] representing an exact point
	 *            between the two colors; hint: if the value is 0, the result
	 *            will be exactly the source color; inverse for dest color.
	 * @return the blended RGB color.
	 */
	public static int blend(int c1, int c2, float t) {

		// Colors are read as 0xRRGGBB with 8 bits per channel; e.g. 0xFF8000 gives r=255, g=128,
		// b=0.
		int b1 = c1 % 256;
		int g1 = (c1 / 256) % 256;
		int r1 = c1 / 65536;

		int b2 = c2 % 256;
		int g2 = (c2 / 256) % 256;
		int r2 = c2 / 65536;

		// Each channel is rounded on its own; t=0.5 between 0 and 255 gives round(127.5)=128.
		int bDest = Math.round((1 - t) * b1 + t * b2);
		int gDest = Math.round((1 - t) * g1 + t * g2);
		int rDest = Math.round((1 - t) * r1 + t * r2);

		return rDest * 65536 + gDest * 256 + bDest;
	}
}
