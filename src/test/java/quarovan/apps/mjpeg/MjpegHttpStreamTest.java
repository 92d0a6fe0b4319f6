/*
 * Checks that MjpegHttpStream.stream throws IOException when the connection is refused or the
 * status is not 200, and that a body cut short still ends the queue with null.
 */
package quarovan.apps.mjpeg;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import quarovan.util.concur.SimpleBlockingQueue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class MjpegHttpStreamTest {
	@Test
	public void throwsWhereNothingListensAndOnAnErrorStatus() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		int notFound = MjpegClientTest.serve("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));

		for (int port : new int[] { closed.getLocalPort(), notFound }) {
			try {
				MjpegHttpStream.stream("127.0.0.1", port, "/video.mjpg", new SimpleBlockingQueue<byte[]>(4));
				fail("no IOException from port " + port);
			}

			catch (IOException expected) {
			}
		}
	}

	@Test(timeout = 10000)
	public void endsTheQueueWhenTheBodyIsCutShort() throws Exception {
		// The part promises 100 bytes, but the server sends only two and closes, so readFully
		// fails and the finally block queues null.
		int port = MjpegClientTest.serve("HTTP/1.0 200 OK\r\n\r\n--frame\r\nContent-Length: 100\r\n\r\n12".getBytes("ISO-8859-1"));
		SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(4);

		MjpegHttpStream.stream("127.0.0.1", port, "/video.mjpg", packetQueue);

		assertNull(packetQueue.take());
	}
}
