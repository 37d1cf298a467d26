package view;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import task.Classification;
import task.CurveFitting;
import task.ImageRecognition;
import task.Task;
import util.LogEditor;

/**
 * The only GUI component: the log, the choice of the three tasks, and Run, Pause (Resume) and
 * Abort for the task that runs. Closing it ends the program.
 */
public class Console extends JFrame {
	JTextArea logArea = new JTextArea(30, 80);
	JComboBox<String> taskChoice = new JComboBox<String>(new String[]{"CurveFitting", "Classification", "ImageRecognition"});
	JButton runButton = new JButton("Run");
	JButton pauseButton = new JButton("Pause");
	JButton abortButton = new JButton("Abort");
	Task task;

	public Console() {
		super("AlvaNor Console");
		logArea.setEditable(false);
		LogEditor.setLogArea(logArea);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(taskChoice);
		buttonPanel.add(runButton);
		buttonPanel.add(pauseButton);
		buttonPanel.add(abortButton);
		add(buttonPanel, BorderLayout.NORTH);
		add(new JScrollPane(logArea), BorderLayout.CENTER);

		runButton.addActionListener(e -> runTask());
		pauseButton.addActionListener(e -> pauseTask());
		abortButton.addActionListener(e -> abortTask());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	/**
	 * Starts a new instance of the chosen task on its own thread, unless a task still runs.
	 */
	private void runTask() {
		if(task != null && task.isAlive()) {
			LogEditor.print("##### " + task.getClass().getSimpleName() + " is still running: abort it or wait for its end");
			return;
		}
		task = switch((String)taskChoice.getSelectedItem()) {
			case "CurveFitting" -> new CurveFitting();
			case "Classification" -> new Classification();
			default -> new ImageRecognition();
		};
		pauseButton.setText("Pause");
		task.start();
	}

	private void pauseTask() {
		if(task == null || !task.isAlive()) return;
		if(pauseButton.getText().equals("Pause")) {
			task.pause();
			pauseButton.setText("Resume");
		} else {
			task.resume();
			pauseButton.setText("Pause");
		}
	}

	private void abortTask() {
		if(task == null) return;
		task.abort();
		pauseButton.setText("Pause");
	}
}
