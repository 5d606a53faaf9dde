package braredex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * This class provides a running count of how much memory has been allocated for
 * the app. Purely debug.
 */
public class MemoryInfo implements Runnable {

	private int maxMemory;

	public MemoryInfo(int maxMemory) {
		this.maxMemory = maxMemory;
	}

	/**
	 * Once the thread is started, it spams the debug log every 2 seconds.
	 */
	@Override
	public void run() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		while (true) {
			Runtime info = Runtime.getRuntime();
			// 1048576 bytes is one MB, so all sizes below are in MB.
			double freeSize = info.freeMemory() / 1048576d;
			double allocSize = info.totalMemory() / 1048576d;
			double usedSize = allocSize - freeSize;

			StringBuilder log = new StringBuilder("Used memory: ");
			// Draws one character per 4 MB of the memory class. For example, 64 MB gives 16
			// characters.
			for (int i = 0; i < maxMemory / 4; i++) {
				// A slot fills once usage passes its midpoint. With 10 MB used, slots at 2 and 6
				// fill, but the one at 10 does not.
				if (i * 4 + 2 < usedSize) {
					log.append("|");
				} else {
					log.append("-");
				}
			}
			log.append(" ").append(df.format(usedSize)).append("MB/").append(maxMemory).append("MB");

			Log.d("braredex memory", log.toString());

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Interruption is the only exit. startMonitoring keeps no reference to the thread.
				return;
			}
		}

	}

	/**
	 * Launch the logging thread.
	 */
	public static void startMonitoring(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		Thread thread = new Thread(new MemoryInfo(am.getMemoryClass()));
		thread.start();
	}

}
