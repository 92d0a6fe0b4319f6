/*
 * Plays an MJPEG video through a three-stage pipeline: a packet source fills a bounded byte[]
 * queue, a decoder thread running MjpegFrameBuilder.build turns packets into images on a second
 * bounded queue, and a player thread running MjpegFrameBuilder.play paces those images onto an
 * MjpegVideoPanel while reporting its state to a feedback object. As an applet, init reads integer
 * parameters with defaults, and start streams over HTTP from the document base's host and port,
 * then builds the panel and status label on the event thread. main plays a local file, and its
 * feedback starts the pipeline again on the same queues each time playback ends. The two feedback
 * classes report the same events, one to a label and one to standard out.
 */
package quarovan.apps.mjpeg;

import quarovan.misc.gui.UserIO;
import quarovan.util.concur.SimpleBlockingQueue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class MjpegClient extends JApplet {
	String path;
	/**
	 * The default of -1 is below 1, so play shows each decoded frame as soon as it arrives instead
	 * of pacing frames.
	 */
	int framerate;
	/**
	 * Milliseconds: play adds it to System.currentTimeMillis() to bound how long one rebuffering
	 * pass may wait for frames.
	 */
	int bufferTimeout;
	int bufferPackets;
	/**
	 * Used as the frame queue's capacity, which play also reads back as the number of frames to
	 * collect when it rebuffers.
	 */
	int bufferFrames;

	@Override
	public void init() {
		this.path = this.getParameter("path");
		this.framerate = this.parseParameter("framerate", -1);

		this.bufferTimeout = this.parseParameter("bufferTimeout", 2500);
		this.bufferPackets = this.parseParameter("bufferPackets", 16);
		this.bufferFrames = this.parseParameter("bufferFrames", 16);

		System.out.println("applet.param[path] = " + this.path);
		System.out.println("applet.param[framerate] = " + this.framerate);
		System.out.println("applet.param[bufferTimeout] = " + this.bufferTimeout);
		System.out.println("applet.param[bufferPackets] = " + this.bufferPackets);
		System.out.println("applet.param[bufferFrames] = " + this.bufferFrames);
	}

	private int parseParameter(String param, int defaultValue) {
		try {
			// A missing parameter gives parseInt a null and a non-numeric one such as "abc" fails
			// to parse; both exceptions fall through to the default.
			return Integer.parseInt(this.getParameter(param));
		}

		catch (Exception ex) {
		}

		return defaultValue;
	}

	private int getDocumentBasePort() {
		int port = this.getDocumentBase().getPort();
		// The URL reports -1 when it names no port, so the HTTP default port is assumed.
		if (port == -1)
			port = 80;
		return port;
	}

	@Override
	public void start() {
		final String domainname = this.getDocumentBase().getHost();

		final int port = this.getDocumentBasePort();

		// Bounded queues make each producer block once its consumer falls behind by that many
		// items.
		final SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(this.bufferPackets);
		final SimpleBlockingQueue<BufferedImage> frameQueue = new SimpleBlockingQueue<BufferedImage>(this.bufferFrames);

		try {
			// On an IOException the decoder and player threads are not started, as they would
			// block on empty queues.
			MjpegHttpStream.stream(domainname, port, this.path, packetQueue);
		}

		catch (IOException exc) {
			exc.printStackTrace();
			return;
		}

		// The decoder starts before the UI exists and fills the frame queue until that queue is
		// full.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MjpegFrameBuilder.build(packetQueue, frameQueue);
			}
		}).start();

		// The player thread is started only here because it needs the panel, and Swing components
		// are created on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final MjpegVideoPanel panel = new MjpegVideoPanel();
				// The HTTP stream provides no header, so a fixed 80x80 size is used both here and
				// in the metadata below.
				panel.init(80, 80);

				final JLabel label = new JLabel("-");
				final MjpegVideoFeedback feedback = new JLabelFeedback(label);
				// The frame count of -1 stands for an unknown length.
				final MjpegDataStream.VideoMetaData meta = new MjpegDataStream.VideoMetaData(80, 80, MjpegClient.this.framerate, -1);

				new Thread(new Runnable() {
					@Override
					public void run() {
						MjpegFrameBuilder.play(frameQueue, meta, panel, MjpegClient.this.bufferTimeout, feedback);
					}
				}).start();

				Container cp = MjpegClient.this.getContentPane();
				cp.setLayout(new BorderLayout());
				cp.add(panel, BorderLayout.CENTER);
				cp.add(label, BorderLayout.SOUTH);
			}
		});
	}

	public static void main(String[] args) throws IOException {
		final SimpleBlockingQueue<byte[]> packetQueue = new SimpleBlockingQueue<byte[]>(16);
		final SimpleBlockingQueue<BufferedImage> frameQueue = new SimpleBlockingQueue<BufferedImage>(8);

		final MjpegVideoPanel panel = new MjpegVideoPanel();
		// Each time playback ends, this override replays the same file through pump, which reuses
		// the queues that the earlier run ended with null.
		final MjpegVideoFeedback feedback = new StdoutFeedback() {
			@Override
			public void reachedEndOfVideo() {
				super.reachedEndOfVideo();

				try {
					pump(new FileInputStream("C:/troep.jpg"), packetQueue, frameQueue, panel, this);
				}

				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		};

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UserIO.setSystemLookAndFeel();
				UserIO.createDefaultHolder(panel, "Video", false);
			}
		});

		pump(new FileInputStream("C:/troep.jpg"), packetQueue, frameQueue, panel, feedback);
	}

	/**
	 * The header is read synchronously by MjpegDataStream.stream, so the panel is sized from the
	 * file's real dimensions before the decoder and player threads start.
	 */
	static void pump(InputStream input, final SimpleBlockingQueue<byte[]> packetQueue, final SimpleBlockingQueue<BufferedImage> frameQueue, final MjpegVideoPanel panel,
			final MjpegVideoFeedback feedback) throws IOException {
		final MjpegDataStream.VideoMetaData metadata = MjpegDataStream.stream(input, packetQueue);
		panel.init(metadata.videoWidth, metadata.videoHeight);

		new Thread(new Runnable() {
			@Override
			public void run() {
				MjpegFrameBuilder.build(packetQueue, frameQueue);
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rebuffering here may wait up to 5000 ms, instead of the applet's configurable
				// timeout.
				MjpegFrameBuilder.play(frameQueue, metadata, panel, 5000, feedback);
			}
		}).start();
	}

	/**
	 * The player thread calls every callback, so each one posts its label update through
	 * invokeLater and the label is only touched on the event thread.
	 */
	static class JLabelFeedback implements MjpegVideoFeedback {
		final JLabel target;

		public JLabelFeedback(JLabel target) {
			this.target = target;
		}

		@Override
		public void initializing(final MjpegDataStream.VideoMetaData metadata) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JLabelFeedback.this.target.setText("Initializing... (" + metadata + ")");
				}
			});
		}

		@Override
		public void playing(final int pendingFrames) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// play reports -1 right after showing the first frame, before any buffer count
					// exists.
					if (pendingFrames == -1)
						JLabelFeedback.this.target.setText("Playing (buffer: none)");

					else
						JLabelFeedback.this.target.setText("Playing (buffer: " + pendingFrames + ")");
				}
			});
		}

		@Override
		public void lagging(final int ms) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JLabelFeedback.this.target.setText("Lagging: " + ms + "ms");
				}
			});
		}

		@Override
		public void startBuffering() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JLabelFeedback.this.target.setText("Buffering...");
				}
			});
		}

		@Override
		public void bufferingProgress(final int filled, final int total) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Integer arithmetic: 5 filled of 16 gives 500 / 16 = 31%.
					JLabelFeedback.this.target.setText("Buffering... " + (filled * 100 / total) + "%");
				}
			});
		}

		@Override
		public void finishBuffering() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JLabelFeedback.this.target.setText("Buffered video.");
				}
			});
		}

		@Override
		public void reachedEndOfVideo() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JLabelFeedback.this.target.setText("End of video.");
				}
			});
		}
	}

	/**
	 * Prints directly from the calling thread, since nothing here touches Swing.
	 */
	static class StdoutFeedback implements MjpegVideoFeedback {
		@Override
		public void initializing(MjpegDataStream.VideoMetaData metadata) {
			System.out.println("Initializing... (" + metadata + ")");
		}

		@Override
		public void playing(int pendingFrames) {
			if (pendingFrames == -1)
				System.out.println("Playing (buffer: n/a)");

			else
				System.out.println("Playing (buffer: " + pendingFrames + ")");
		}

		@Override
		public void lagging(int ms) {
			System.out.println("Lagging: " + ms + "ms");
		}

		@Override
		public void startBuffering() {
			System.out.println("Buffering...");
		}

		@Override
		public void bufferingProgress(int filled, int total) {
			System.out.println("Buffering... " + (filled * 100 / total) + "%");
		}

		@Override
		public void finishBuffering() {
			System.out.println("Buffered video.");
		}

		@Override
		public void reachedEndOfVideo() {
			System.out.println("End of video.");
		}
	}
}
