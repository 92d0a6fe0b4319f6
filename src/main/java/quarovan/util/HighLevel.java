package quarovan.util;

public class HighLevel {
	/**
	 * Thread.sleep without the checked exception; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			// The thrown exception clears the interrupt flag, so callers never see it.
			Thread.sleep(millis);
		}

		catch (InterruptedException exc) {
		}
	}
}
