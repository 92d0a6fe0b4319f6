package quarovan.io;

import java.io.Closeable;
import java.io.IOException;

public class Streams {
	/**
	 * Closes the stream, ignoring the IOException that close() may throw.
	 */
	public static void safeClose(Closeable stream) {
		try {
			// A null stream throws NullPointerException, which is not caught.
			stream.close();
		}

		catch (IOException exc) {
		}
	}
}
