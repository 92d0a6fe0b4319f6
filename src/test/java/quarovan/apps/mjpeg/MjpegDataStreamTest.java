package quarovan.apps.mjpeg;

import quarovan.util.concur.SimpleBlockingQueue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MjpegDataStreamTest {
	@Test(expected = IllegalStateException.class)
	public void refusesAWrongMagicNumber() throws Exception {
		MjpegDataStream.stream(new ByteArrayInputStream(new byte[] { 0x11, 0x22, 0x33, 0x45, 0, 0, 0, 1 }), new SimpleBlockingQueue<byte[]>(4));
	}
}
