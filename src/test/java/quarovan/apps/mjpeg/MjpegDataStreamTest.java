/*
 * Checks that MjpegDataStream.stream throws IllegalStateException when the first four bytes
 * differ, and that a stream cut short ends the packet queue with null.
 */
package quarovan.apps.mjpeg;

import static org.junit.Assert.assertNull;

import quarovan.util.concur.SimpleBlockingQueue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MjpegDataStreamTest {
	@Test(expected = IllegalStateException.class)
	public void refusesAWrongMagicNumber() throws Exception {
		MjpegDataStream.stream(new ByteArrayInputStream(new byte[] { 0x11, 0x22, 0x33, 0x45, 0, 0, 0, 1 }), new SimpleBlockingQueue<byte[]>(4));
	}

	@Test(timeout = 10000)
	public void endsTheQueueWhenTheStreamIsCutShort() throws Exception {
		SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(4);
		// the header, then a packet of 100 bytes of which only 2 arrive
		MjpegDataStream.stream(new ByteArrayInputStream(new byte[] { 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 10, 0, 0, 0, 1, 0, 0, 0, 100, 1, 2 }), packetQueue);

		// take() waits for that end marker, so without it the 10 second timeout fails the test.
		assertNull(packetQueue.take());
	}
}
