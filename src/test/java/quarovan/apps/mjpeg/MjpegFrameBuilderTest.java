package quarovan.apps.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import quarovan.util.HighLevel;
import quarovan.util.concur.SimpleBlockingQueue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MjpegFrameBuilderTest {
	@Test
	public void playReportsLagAndBuffersLateFrames() {
		final SimpleBlockingQueue<BufferedImage> frameQueue = new SimpleBlockingQueue<BufferedImage>(2);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 50 ms between frames, five times the frame delay at 100 fps
				for (int i = 0; i < 5; i++) {
					frameQueue.put(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
					HighLevel.sleep(50);
				}
				frameQueue.put(null);
			}
		}).start();

		MjpegClientTest.RecordingFeedback feedback = new MjpegClientTest.RecordingFeedback();
		MjpegFrameBuilder.play(frameQueue, new MjpegDataStream.VideoMetaData(4, 4, 100, 5), new MjpegVideoPanel(), 1000, feedback);

		String events = feedback.events.toString();
		assertTrue(events, events.matches("\\[initializing .*lagging, startBuffering, bufferingProgress.*, finishBuffering, .*reachedEndOfVideo\\]"));
	}

	@Test(timeout = 10000)
	public void buildMultiThreadKeepsTheOrderAndEnds() throws Exception {
		SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(6);
		for (int i = 0; i < 5; i++)
			packetQueue.put(MjpegClientTest.jpeg(11 + i, 8, Color.GRAY));
		packetQueue.put(null);
		SimpleBlockingQueue<BufferedImage> frameQueue = new SimpleBlockingQueue<BufferedImage>(6);

		MjpegFrameBuilder.buildMultiThread(packetQueue, frameQueue, 2);

		for (int i = 0; i < 5; i++)
			assertEquals(11 + i, frameQueue.take().getWidth());
		assertNull(frameQueue.take());
	}
}
