package quarovan.misc.gui;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class UserIO {
	public static void setSystemLookAndFeel() {
		try {
			// Call this before creating components. Components made earlier keep the old look and
			// feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}

		catch (Exception exc) {
			// On failure the current look and feel stays in use.
			exc.printStackTrace();
		}
	}

	/**
	 * Shows the component in a window of its preferred size; closing the window exits the program.
	 */
	public static JFrame createDefaultHolder(JComponent component, String title, boolean resizable) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(component);
		frame.setResizable(resizable);
		frame.pack();
		// Comes after pack(), so centring uses the packed size.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}
}
