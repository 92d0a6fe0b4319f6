/*
 * Tests the applet end to end. jpeg() builds solid-colour JPEGs, serve() is a one-shot local HTTP
 * server, and RecordingFeedback logs the player's callbacks. With these, one test drives
 * MjpegClient.pump from an in-memory length-prefixed stream and the other runs a whole applet
 * against a multipart HTTP reply. The other tests in this package reuse these helpers.
 */
package quarovan.apps.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import quarovan.util.concur.SimpleBlockingQueue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.Test;

public class MjpegClientTest {
	/**
	 * Encodes a width by height image of one colour as JPEG bytes; tests tell frames apart by
	 * width and check painted pixels by colour.
	 */
	static byte[] jpeg(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Answers one HTTP request on 127.0.0.1 with the given bytes and returns the port.
	 */
	static int serve(final byte[] response) throws IOException {
		// Port 0 picks a free port, and a backlog of 1 is enough for one request; the socket is
		// bound before the thread starts, so a client can connect as soon as the port is returned.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					// the request ends with a blank line: the last four bytes read are CR LF CR LF
					int last = 0;
					int b;
					// Older bytes shift out of the top of the int, so only the four latest bytes
					// are compared; end of stream also stops the loop, and the response is still
					// written.
					while ((b = in.read()) != -1 && (last = last << 8 | b) != 0x0D0A0D0A)
						;
					OutputStream out = socket.getOutputStream();
					out.write(response);
					socket.close();
					server.close();
				}

				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if no client ever connects.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/**
	 * Each callback appends under the object's lock because it may run on another thread; end is
	 * released on reachedEndOfVideo so a test can wait for playback to finish.
	 */
	static class RecordingFeedback implements MjpegVideoFeedback {
		final List<String> events = new ArrayList<String>();
		final CountDownLatch end = new CountDownLatch(1);

		@Override
		public synchronized void initializing(MjpegDataStream.VideoMetaData metadata) {
			this.events.add("initializing " + metadata);
		}

		@Override
		public synchronized void playing(int pendingFrames) {
			this.events.add("playing");
		}

		@Override
		public synchronized void lagging(int ms) {
			this.events.add("lagging");
		}

		@Override
		public synchronized void startBuffering() {
			this.events.add("startBuffering");
		}

		@Override
		public synchronized void bufferingProgress(int filled, int total) {
			this.events.add("bufferingProgress");
		}

		@Override
		public synchronized void finishBuffering() {
			this.events.add("finishBuffering");
		}

		@Override
		public synchronized void reachedEndOfVideo() {
			this.events.add("reachedEndOfVideo");
			this.end.countDown();
		}
	}

	@Test
	public void pumpPlaysAFileToItsEnd() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is a first int, then width 32, height 24, 50 and 3, which the assertion below
		// reads back as "[32x24, 50Hz, frames: 3]"; each frame follows as its length and bytes,
		// and -1 marks the end.
		out.writeInt(0x11223344);
		out.writeInt(32);
		out.writeInt(24);
		out.writeInt(50);
		out.writeInt(3);
		for (Color color : new Color[] { Color.RED, Color.GREEN, Color.BLUE }) {
			byte[] packet = jpeg(32, 24, color);
			out.writeInt(packet.length);
			out.write(packet);
		}
		out.writeInt(-1);

		final List<BufferedImage> shown = new ArrayList<BufferedImage>();
		MjpegVideoPanel panel = new MjpegVideoPanel() {
			@Override
			public void setVideoFrame(BufferedImage frame) {
				shown.add(frame);
				super.setVideoFrame(frame);
			}
		};
		RecordingFeedback feedback = new RecordingFeedback();

		MjpegClient.pump(new ByteArrayInputStream(bytes.toByteArray()), new SimpleBlockingQueue<byte[]>(16), new SimpleBlockingQueue<BufferedImage>(8), panel, feedback);

		// Waits up to ten seconds; the latch also makes the events written on the player thread
		// visible here.
		assertTrue(feedback.end.await(10, TimeUnit.SECONDS));
		assertEquals("initializing [32x24, 50Hz, frames: 3]", feedback.events.get(0));
		assertEquals(3, shown.size());
		assertEquals(32, shown.get(2).getWidth());
		assertEquals(24, shown.get(2).getHeight());
	}

	@Test
	public void appletStreamsFromItsDocumentBase() throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// Three red 80 by 80 parts, each a boundary line, headers, a blank line and Content-Length
		// bytes; the server closing the socket ends the body.
		response.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < 3; i++) {
			byte[] packet = jpeg(80, 80, Color.RED);
			response.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + packet.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			response.write(packet);
			response.write("\r\n".getBytes("ISO-8859-1"));
		}
		final URL documentBase = new URL("http://127.0.0.1:" + serve(response.toByteArray()) + "/index.html");

		MjpegClient applet = new MjpegClient();
		applet.setStub(new AppletStub() {
			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public URL getDocumentBase() {
				return documentBase;
			}

			@Override
			public URL getCodeBase() {
				return documentBase;
			}

			@Override
			public String getParameter(String name) {
				return "path".equals(name) ? "/video.mjpg" : null;
			}

			@Override
			public AppletContext getAppletContext() {
				return null;
			}

			@Override
			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();

		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 50 ms until the second component reads "End of video."; the count is checked
		// first so getComponent(1) is not called before that component exists.
		while (applet.getContentPane().getComponentCount() < 2 || !"End of video.".equals(((JLabel) applet.getContentPane().getComponent(1)).getText())) {
			assertTrue("no end of video", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}

		MjpegVideoPanel panel = (MjpegVideoPanel) applet.getContentPane().getComponent(0);
		BufferedImage painted = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		panel.setSize(80, 80);
		// The panel is painted into an offscreen image, and the centre pixel is checked with
		// tolerances because JPEG does not keep exact colours.
		panel.paint(painted.getGraphics());
		Color pixel = new Color(painted.getRGB(40, 40));
		assertTrue(pixel.toString(), pixel.getRed() > 200 && pixel.getGreen() < 60 && pixel.getBlue() < 60);
	}
}
