package quarovan.apps.mjpeg;

import quarovan.util.HighLevel;
import quarovan.util.concur.Barrier;
import quarovan.util.concur.LockfreeThreadPool;
import quarovan.util.concur.SimpleBlockingQueue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;

public class MjpegFrameBuilder {
	public static void build(SimpleBlockingQueue<byte[]> packetQueue, SimpleBlockingQueue<BufferedImage> frameQueue) {
		int frameCount = 0;

		for (;;) {
			// A null packet marks the end of the stream and is passed on as a null frame.
			byte[] packet = packetQueue.take();
			if (packet == null)
				break;

			BufferedImage frame;

			try {
				frame = ImageIO.read(new ByteArrayInputStream(packet));
			}

			catch (IOException exc) {
				exc.printStackTrace();
				continue;
			}

			// A packet ImageIO cannot read returns null instead of throwing; it is skipped, as that
			// null would end playback early.
			if (frame == null)
				continue;

			System.out.println("decoded frame image #" + (++frameCount));
			frameQueue.put(frame);
		}

		frameQueue.put(null);
	}

	/**
	 * Decodes up to decoderThreadCount packets in parallel per round, then queues them in their
	 * original order.
	 */
	public static void buildMultiThread(SimpleBlockingQueue<byte[]> packetQueue, SimpleBlockingQueue<BufferedImage> frameQueue, int decoderThreadCount) {
		if (decoderThreadCount == 1) {
			build(packetQueue, frameQueue);
			return;
		}

		LockfreeThreadPool pool = new LockfreeThreadPool(decoderThreadCount);

		int gotFrames;

		do {
			final AtomicReferenceArray<BufferedImage> frames = new AtomicReferenceArray<BufferedImage>(decoderThreadCount);
			final byte[][] packets = new byte[decoderThreadCount][];

			for (gotFrames = 0; gotFrames < decoderThreadCount; gotFrames++) {
				packets[gotFrames] = packetQueue.take();
				if (packets[gotFrames] == null)
					break;
			}

			// One party per decoder plus this thread; a decoder that throws still reaches the
			// barrier.
			final Barrier barrier = new Barrier(1 + gotFrames);

			for (int i = 0; i < gotFrames; i++) {
				final byte[] packet = packets[i];
				final int index = i;

				pool.putTask(new Runnable() {
					@Override
					public void run() {
						try {
							frames.set(index, ImageIO.read(new ByteArrayInputStream(packet)));
						}

						catch (Exception exc) {
							exc.printStackTrace();
						}

						finally {
							barrier.notifyAwait();
						}
					}
				});
			}

			// Also runs with a partial round; the barrier expects only the decoders it started.
			barrier.notifyAwait();

			// A packet that could not be decoded leaves a null, which is skipped as in build().
			for (int i = 0; i < gotFrames; i++)
				if (frames.get(i) != null)
					frameQueue.put(frames.get(i));
		}

		while (gotFrames == decoderThreadCount);

		frameQueue.put(null);

		pool.shutdown(false, false);
	}

	/**
	 * Shows frames at the metadata framerate. When frames arrive late it refills up to the queue
	 * capacity or until bufferingTimeout ms pass, then resumes.
	 */
	public static void play(SimpleBlockingQueue<BufferedImage> frameQueue, MjpegDataStream.VideoMetaData metadata, MjpegVideoPanel panel, long bufferingTimeout, MjpegVideoFeedback feedback) {
		// E.g. 25 fps gives 40,000,000 ns per frame.
		final long frameDelayNanos = metadata.framerate == 0 ? 0L : 1000000000L / metadata.framerate;

		feedback.initializing(metadata);

		BufferedImage firstFrame = frameQueue.take(); // get first frame without buffering / framerate check
		if (firstFrame == null) {
			feedback.reachedEndOfVideo();
			return;
		}

		panel.setVideoFrame(firstFrame);
		feedback.playing(-1);

		// special case: non-fixed play-rate
		if (metadata.framerate < 1) {
			BufferedImage frame;

			while ((frame = frameQueue.take()) != null) {
				panel.setVideoFrame(frame);
			}

			feedback.reachedEndOfVideo();
			return;
		}

		final int bufferFrameCount = frameQueue.capacity();
		long nextFrameTime = System.nanoTime();

		boolean isLagging = false;

		LinkedList<BufferedImage> antiLagQueue = new LinkedList<BufferedImage>();

		int lastPendingFrames = -1;
		int frameCount = 0;

		for (;;) {
			// Buffering starts only after a lag is seen and nothing is left to play.
			if (isLagging && antiLagQueue.isEmpty() && frameQueue.isEmpty()) {
				feedback.startBuffering();

				long timeout = System.currentTimeMillis() + bufferingTimeout;

				// buffer the next few images
				while (System.currentTimeMillis() < timeout && antiLagQueue.size() < bufferFrameCount) {
					BufferedImage frame = frameQueue.take();

					antiLagQueue.addLast(frame);

					if (frame == null)
						break;

					feedback.bufferingProgress(antiLagQueue.size(), bufferFrameCount);
				}

				feedback.finishBuffering();

				// after the buffer has been filled we should avoid going into lagging/buffering state too soon, reset frame check
				nextFrameTime = System.nanoTime();
				isLagging = false;
			}

			// show number of buffered frames
			int pendingFrames = antiLagQueue.size() + frameQueue.size();
			if (pendingFrames != lastPendingFrames)
				feedback.playing(pendingFrames);

			lastPendingFrames = pendingFrames;

			// fixed time interval between frame display
			while (System.nanoTime() < nextFrameTime)
				HighLevel.sleep(1);

			long timeBeforeFrameFetch = System.nanoTime();

			BufferedImage fetchedFrame;

			if (!antiLagQueue.isEmpty()) {
				fetchedFrame = antiLagQueue.removeFirst();
			}

			else {
				fetchedFrame = frameQueue.take();

				long waitedForFrame = System.nanoTime() - timeBeforeFrameFetch;
				// Lag counts only time spent waiting on the queue; e.g. a 55 ms wait at 25 fps
				// reports 15 ms.
				if (waitedForFrame > frameDelayNanos) {
					long lagging = (waitedForFrame - frameDelayNanos) / 1000000;

					feedback.lagging((int) lagging);

					isLagging = true;
				}
			}

			System.out.println("video frame image #" + (++frameCount));

			if (fetchedFrame != null)
				panel.setVideoFrame(fetchedFrame);

			if (fetchedFrame == null) {
				feedback.reachedEndOfVideo();
				return;
			}

			// Adding to the deadline, instead of reading the clock again, keeps the rate steady
			// when a sleep oversleeps.
			nextFrameTime += frameDelayNanos;
		}
	}
}
