package quarovan.apps.mjpeg;

import quarovan.io.Streams;
import quarovan.util.concur.SimpleBlockingQueue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MjpegHttpStream {
	/**
	 * Sends the GET request and checks the status on the calling thread, then starts a thread that
	 * queues the JPEG of each part of the multipart body until the body ends. A null is then queued
	 * as the end marker.
	 */
	public static void stream(String host, int port, String path, final SimpleBlockingQueue<byte[]> packetQueue) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();

		// getResponseCode sends the request, so a refused connection or an error status throws
		// here on the calling thread, before any reader thread starts.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP status " + status + " for " + connection.getURL());

		// The stream is closed by the reader thread, not by the caller, once that thread finishes.
		final DataInputStream dataInput = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 256 * 1024));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each part is a boundary line and headers up to a blank line, then
					// Content-length bytes of JPEG; other lines are skipped.
					int length = -1;
					String line;

					while ((line = readLine(dataInput)) != null) {
						// Header names match in any case. A value that is not a number throws,
						// which ends the stream like a read error.
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring("content-length:".length()).trim());

						else if (line.isEmpty() && length != -1) {
							byte[] packet = new byte[length];
							// If the body ends early this throws EOFException, and the finally
							// block still queues the end marker.
							dataInput.readFully(packet);
							// Blocks while the queue is full, so a slow consumer slows the
							// reading.
							packetQueue.put(packet);
							length = -1;
						}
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
	}

	/**
	 * Reads one header line without its CR LF, or returns null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();

		int b;
		// Reads one byte at a time, which the 256 KiB buffer keeps cheap. A line of only CR LF
		// gives "". Text at the end of the stream without LF is still returned.
		while ((b = in.read()) != '\n') {
			if (b == -1)
				return line.size() == 0 ? null : line.toString("ISO-8859-1");

			if (b != '\r')
				line.write(b);
		}

		return line.toString("ISO-8859-1");
	}
}
