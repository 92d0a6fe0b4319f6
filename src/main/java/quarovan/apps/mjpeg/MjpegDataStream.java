/*
 * Reads a binary MJPEG container whose header is five big-endian ints: a magic number, the width,
 * the height, the framerate and the frame count. The header is read on the caller's thread and
 * returned as metadata. Length-prefixed JPEG packets are then read on a background thread into the
 * packet queue until a length of -1, end of input or an error.
 */
package quarovan.apps.mjpeg;

import quarovan.io.Streams;
import quarovan.util.concur.SimpleBlockingQueue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MjpegDataStream {
	public static class VideoMetaData {
		public final int videoWidth;
		public final int videoHeight;
		public final int framerate;
		public final int framecount;

		VideoMetaData(int w, int h, int framerate, int framecount) {
			this.videoWidth = w;
			this.videoHeight = h;

			this.framerate = framerate;
			this.framecount = framecount;
		}

		@Override
		public String toString() {
			return "[" + this.videoWidth + "x" + this.videoHeight + ", " + this.framerate + "Hz, frames: " + this.framecount + "]";
		}
	}

	public static VideoMetaData stream(InputStream input, final SimpleBlockingQueue<byte[]> packetQueue) throws IOException {
		// A 256 KB buffer lets the packet reads fetch large blocks instead of many small ones.
		final DataInputStream dataInput = new DataInputStream(new BufferedInputStream(input, 256 * 1024));

		int magicNumber = dataInput.readInt();
		// This check throws an unchecked exception, so it passes through callers that catch only
		// IOException.
		if (magicNumber != 0x11223344)
			throw new IllegalStateException();

		int videoWidth = dataInput.readInt();
		int videoHeight = dataInput.readInt();

		int framerate = dataInput.readInt();
		int framecount = dataInput.readInt();

		final VideoMetaData metadata = new VideoMetaData(videoWidth, videoHeight, framerate, framecount);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (;;) {
						int size = dataInput.readInt();
						// -1 is the end marker; readPacket rejects any other negative size.
						if (size == -1)
							break;

						byte[] packet = readPacket(dataInput, size);

						packetQueue.put(packet);
					}
				}

				catch (Exception exc) {
					exc.printStackTrace();
				}

				finally {
					// Consumers stop at this null, also after a read error.
					packetQueue.put(null);
					Streams.safeClose(dataInput);
				}
			}
		}).start();

		// This returns as soon as the header is read, while the packet thread may still be
		// reading.
		return metadata;
	}

	private static byte[] readPacket(DataInputStream in, int size) throws IOException {
		if (size < 0)
			throw new IOException("invalid packet size: " + size);

		// read may return fewer bytes than asked, so the loop copies in chunks of up to 64 KB: a
		// size of 100000 takes at least two reads. A size of 0 skips the loop and gives an empty
		// array.
		int chunk = Math.min(size, 64 * 1024);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n == -1)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
