package unnamed;

/**
 * Counters kept for a page; visits rises each time the program starts on it.
 */
public final class PageStats {
	/**
	 * Zero for a page never started on; nothing in this class resets or bounds it.
	 */
	public int visits = 0;
}
