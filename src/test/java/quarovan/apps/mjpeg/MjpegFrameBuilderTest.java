/*
 * Tests MjpegFrameBuilder. play() must report lag and buffering when frames arrive slower than the
 * frame rate. buildMultiThread must decode packets into frames in queue order, drop packets that
 * do not decode, and end with null.
 */
package quarovan.apps.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import quarovan.util.HighLevel;
import quarovan.util.concur.SimpleBlockingQueue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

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
		// play runs on the test thread and returns after the end, so the events can be read
		// directly; at 100 fps a frame is due every 10 ms, but only one arrives per 50 ms.
		MjpegFrameBuilder.play(frameQueue, new MjpegDataStream.VideoMetaData(4, 4, 100, 5), new MjpegVideoPanel(), 1000, feedback);

		String events = feedback.events.toString();
		assertTrue(events, events.matches("\\[initializing .*lagging, startBuffering, bufferingProgress.*, finishBuffering, .*reachedEndOfVideo\\]"));
	}

	@Test(timeout = 10000)
	public void buildMultiThreadKeepsTheOrderSkipsWhatDoesNotDecodeAndEnds() throws Exception {
		// one thread goes through build(), two through the rounds of buildMultiThread
		for (int threads = 1; threads <= 2; threads++) {
			// Capacity 8 holds the five JPEGs, two bad packets and the null, so the puts never
			// block before the builder starts.
			SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(8);
			for (int i = 0; i < 5; i++) {
				packetQueue.put(MjpegClientTest.jpeg(11 + i, 8, Color.GRAY));
				if (i == 1) {
					// ImageIO returns null for the first and throws on the second
					packetQueue.put("not a jpeg".getBytes());
					packetQueue.put(Arrays.copyOf(MjpegClientTest.jpeg(8, 8, Color.GRAY), 20));
				}
			}
			packetQueue.put(null);
			SimpleBlockingQueue<BufferedImage> frameQueue = new SimpleBlockingQueue<BufferedImage>(8);

			MjpegFrameBuilder.buildMultiThread(packetQueue, frameQueue, threads);

			for (int i = 0; i < 5; i++)
				assertEquals(11 + i, frameQueue.take().getWidth());
			assertNull(frameQueue.take());
		}
	}
}
