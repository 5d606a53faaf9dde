package braredex.platformSpecific;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import braredex.game.controller.GlobalSettings;

/**
 * Turns drawable resources into ImageAdapter wrappers. initialize stores the Resources and package
 * name that the name-based overloads use to look up ids. An id of 0, meaning the name was not
 * found, yields a 100x100 red bitmap instead of failing. loadAndStretchImg scales to the requested
 * size and may reduce colour depth.
 */
public class ImageLoader {
	private static Resources res;
	private static String pkg;

	public static ImageAdapter loadImg(int resourceID, boolean tempImg) {
		if (resourceID == 0) {
			Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.RED);
			return new ImageAdapter(b);
		} else {
			BitmapFactory.Options bf = new BitmapFactory.Options();
			// Temporary images are marked purgeable and input-shareable so their pixel memory can
			// be reclaimed; loadAndStretchImg loads this way.
			bf.inPurgeable = tempImg;
			bf.inInputShareable = tempImg;
			bf.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bf.inDither = true;
			return new ImageAdapter(BitmapFactory.decodeResource(res,
					resourceID, bf));			
			
		}
	}

	private ImageLoader() {
	}

	public static void initialize(Resources res, String packageName) {
		ImageLoader.res = res;
		ImageLoader.pkg = packageName;
	}

	public static ImageAdapter loadImg(String name, boolean tempImg) {
		return loadImg(res.getIdentifier(name, "drawable", pkg), tempImg);
	}

	public static ImageAdapter loadImg(String name) {
		return loadImg(name, false);
	}

	public static ImageAdapter loadAndStretchImg(String name, int width,
			int height) {
		ImageAdapter tmp = loadImg(name, true);
		Bitmap ret = Bitmap.createScaledBitmap(tmp.getImg(), width, height,
				true);
		// Dropping to RGB_565 halves the memory per pixel (4 bytes to 2). It is done only for
		// bitmaps without alpha, because RGB_565 has no alpha channel.
		if (!GlobalSettings.getInstance().isTrueColorEnabled() && !ret.hasAlpha()) {
			Bitmap tmp2 = ret;
			ret = tmp2.copy(Bitmap.Config.RGB_565, true);
			// On these older platforms the unconverted scaled bitmap is released at once instead
			// of waiting for garbage collection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // gingerbread
				tmp2.recycle();
		}

		// Scaling to the same size can return the loaded bitmap itself, which must then stay.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && tmp.getImg() != ret) // gingerbread
			tmp.recycle();

		return new ImageAdapter(ret);
	}
}
