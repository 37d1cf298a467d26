/*
 * Drives a Console through its buttons on the Swing event thread and watches its log area to
 * follow an ImageRecognition task: a run, a rejected second run, pause, resume and abort. Progress
 * is measured by counting "correctRatio" entries in the log, so the polling loops and sleeps are
 * sized for a real training run.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import task.ImageRecognition;
import task.Task;

public class ConsoleTest {
	Console console = new Console();

	void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	String log() throws Exception {
		// An empty task queued with invokeAndWait returns only after earlier queued events have
		// run, so appends posted before this call are in the text.
		SwingUtilities.invokeAndWait(() -> {});
		return console.logArea.getText();
	}

	int epochsShown() throws Exception {
		// The limit of -1 keeps trailing empty strings, so a match at the very end of the log
		// still counts.
		return log().split("correctRatio", -1).length - 1;
	}

	@Test
	public void runPauseResumeAbort() throws Exception {
		console.taskChoice.setSelectedItem("ImageRecognition");
		click(console.runButton);
		Task task = console.task;
		assertTrue(task instanceof ImageRecognition);
		assertTrue(task.isAlive());

		click(console.runButton);
		assertSame(task, console.task);
		assertTrue(log().contains("ImageRecognition is still running"));

		while(epochsShown() < 1) Thread.sleep(100);
		click(console.pauseButton);
		assertEquals("Resume", console.pauseButton.getText());
		// The first wait lets an epoch already under way finish; the second then shows that no
		// further epoch is logged while paused.
		Thread.sleep(2000);
		int shown = epochsShown();
		Thread.sleep(1500);
		assertEquals(shown, epochsShown());

		click(console.pauseButton);
		assertEquals("Pause", console.pauseButton.getText());
		long end = System.currentTimeMillis() + 20000;
		while(epochsShown() == shown && System.currentTimeMillis() < end) Thread.sleep(100);
		assertTrue(epochsShown() > shown);

		// Abort is clicked while paused, so the task has to end without first being resumed.
		click(console.pauseButton);
		click(console.abortButton);
		end = System.currentTimeMillis() + 20000;
		while(task.isAlive() && System.currentTimeMillis() < end) Thread.sleep(100);
		assertFalse(task.isAlive());
		assertTrue(log().contains("##### Abort action requested"));
		assertTrue(log().contains("End of leraning"));
	}
}
