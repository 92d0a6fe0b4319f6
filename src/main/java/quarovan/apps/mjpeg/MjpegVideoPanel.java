package quarovan.apps.mjpeg;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the latest video frame at its own size in the top left corner.
 */
public class MjpegVideoPanel extends JPanel {
	/**
	 * Volatile, so the event dispatch thread sees a frame set from another thread.
	 */
	private volatile BufferedImage frame;

	public void init(int width, int height) {
		this.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * May be called from any thread; the frame is painted on the event dispatch thread.
	 */
	public void setVideoFrame(BufferedImage frame) {
		this.frame = frame;
		this.repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Read once, so the null check and the draw use the same frame.
		BufferedImage current = this.frame;
		if (current != null)
			g.drawImage(current, 0, 0, null);
	}
}
