package util;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Writes the log: each line goes to standard output, and to the Console's log area once one is open.
 */
public class LogEditor {
	private static JTextArea logArea;

	public static void setLogArea(JTextArea area) {
		logArea = area;
	}

	public static void print(String text) {
		System.out.println(text);
		JTextArea area = logArea;
		if(area != null) SwingUtilities.invokeLater(() -> area.append(text + "\n"));
	}
}
