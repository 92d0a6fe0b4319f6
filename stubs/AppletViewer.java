/*
 * Stand-in for the browser's applet host, which no longer ships with Java: it gives a new
 * MjpegClient an AppletStub (document base from the first argument, parameters from the
 * name=value arguments after it), calls init() then start(), and shows the applet in a window.
 *
 * java -cp target/classes stubs/AppletViewer.java http://127.0.0.1:8090/ path=/video.mjpg framerate=10
 */

import quarovan.apps.mjpeg.MjpegClient;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletViewer {
	public static void main(String[] args) throws Exception {
		final URL documentBase = new URL(args[0]);
		final Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

		final MjpegClient applet = new MjpegClient();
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
				return parameters.get(name);
			}

			@Override
			public AppletContext getAppletContext() {
				// Null here. A browser host gives the applet a context, and it also acts on
				// appletResize, which is ignored below.
				return null;
			}

			@Override
			public void appletResize(int width, int height) {
			}
		});

		applet.init();
		applet.start();

		// Queued after what start() queues, so the window is packed around the applet's content.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("Applet");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// The size that an applet tag's width and height would give.
				applet.setPreferredSize(new Dimension(320, 240));
				frame.getContentPane().add(applet);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
