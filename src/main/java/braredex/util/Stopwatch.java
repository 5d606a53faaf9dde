package braredex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple stopwatch for determining how much time an operation takes. Multiple
 * can be run at a time.
 */
public class Stopwatch {

	/**
	 * Shared by all callers. Tags are global.
	 */
	private static Map<String, Stopwatch> processes = new HashMap<String, Stopwatch>();

	private long startTime;

	/**
	 * Zero means "not paused".
	 */
	private long pauseStart = 0;

	/**
	 * Start a process with a given tag.
	 * 
	 * @param tag the process identifier.
	 */
	public static void start(String tag) {
		Stopwatch s = new Stopwatch();
		// Starting a tag that is already running replaces its stopwatch, and the old one is lost.
		processes.put(tag, s);
		s.start();
	}

	/**
	 * Stop a stopwatch and return its elapsed millisecond duration.
	 * 
	 * @param tag the process identifier.
	 * @return the number of milliseconds that elapsed since start was called,
	 *         or -1 if no process has this tag.
	 */
	public static long stop(String tag) {
		Stopwatch s = processes.remove(tag);
		if (s == null) {
			return -1;
		}
		// checkTime runs twice, so the printed and returned values can differ by a millisecond.
		System.out.println(tag + ": " + s.checkTime() + "ms");
		return s.checkTime();
	}

	/**
	 * Stopwatch setup. Usually this shouldn't be called directly.
	 */
	public void start() {
		startTime = System.nanoTime();
	}

	/**
	 * Pauses the stopwatch, accounting for the time elapsed between this and
	 * future calls.
	 */
	public void pause() {
		// Repeated pauses keep the first pause moment.
		if (pauseStart == 0) {
			pauseStart = System.nanoTime();
		}
	}

	/**
	 * Resumes the stopwatch.
	 */
	public void unpause() {
		if (pauseStart == 0) {
			return;
		}
		// Moving the start forward by the paused span leaves that span out of checkTime.
		startTime += (System.nanoTime() - pauseStart);
		pauseStart = 0;
	}

	/**
	 * Get the elapsed number of milliseconds.
	 * 
	 * @return elapsed millisecond time.
	 */
	public long checkTime() {
		// Integer division truncates. For example, 1999999 ns gives 1 ms. A paused stopwatch reads
		// the time at which it was paused.
		final long end = pauseStart;
		return ((end == 0 ? System.nanoTime() : end) - startTime) / 1000000;
	}

}
