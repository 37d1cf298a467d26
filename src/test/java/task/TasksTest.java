/*
 * Runs each task to its end on the test thread and checks that it learned. Each check reads either
 * fields the task leaves behind or numbers parsed from what it printed. run swaps System.out for a
 * buffer and restores it in finally, so output comes back even when a task throws. LogEditor.print
 * writes each line to standard output, which is how the log gets captured.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Each task run to its end through its own runTask, as the Console starts it.
 */
public class TasksTest {
	/**
	 * Group 1 takes an optional minus, a digit, then digits, dots, E and minus, so it matches
	 * "-0.5" or "1.2E-3".
	 */
	static final String NUMBER = "(-?\\d[\\d.E-]*)";

	/** Runs the task and returns what it printed. */
	static String run(Task task) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on, so every println lands in the buffer.
		System.setOut(new PrintStream(log, true));
		try {
			task.runTask();
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	static List<Double> numbers(String text, String regex) {
		List<Double> numbers = new ArrayList<Double>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while(m.find()) numbers.add(Double.parseDouble(m.group(1)));
		return numbers;
	}

	@Test
	public void curveFittingLearnsTheCubic() {
		CurveFitting task = new CurveFitting();
		run(task);
		// An untrained net answers about 0, so its average error is about mean(t^2)/2.
		double untrained = 0.0;
		int n = task.patternData.getLength(2);
		for(int j = 0; j < n; j++) untrained += Math.pow(task.patternData.getElement(2, j), 2) / 2 / n;
		double lastAveError = task.graphData.getElement(1, 0);
		// The trained error must be under a tenth of the untrained one.
		assertTrue(lastAveError + " vs " + untrained, lastAveError < untrained / 10);
	}

	@Test
	public void classificationLearnsTheIrisSpecies() {
		Classification task = new Classification();
		// With 100 epochs the printed trial list must hold exactly 100 errors.
		task.epoch = 100;
		String log = run(task);
		String trial = log.substring(log.indexOf("Trial SQ-Root Error = ["));
		// Only the numbers between the first '[' and ']' of the trial list are taken.
		List<Double> trialErrors = numbers(trial.substring(trial.indexOf('['), trial.indexOf(']')), NUMBER);
		assertEquals(100, trialErrors.size());
		// The last trial error must be under half the first.
		assertTrue(trialErrors.toString(), trialErrors.get(99) < trialErrors.get(0) / 2);

		for(int s = 0; s < 3; s++) {
			String out = log.substring(log.indexOf("出力（品種の推定確率）" + s + " = "));
			// A tensor's values start on the line after its label, so numbers at line starts are
			// its rows, and the first three are taken.
			List<Double> p = numbers(out, "\n" + NUMBER).subList(0, 3);
			// Softmax outputs must sum to 1 within 1e-9.
			assertEquals(1.0, p.get(0) + p.get(1) + p.get(2), 1e-9);
			for(double v : p) assertTrue(v >= 0.0);
			// samples 0 to 2 are species 1, 2 and 3
			assertTrue("sample " + s + ": " + p, p.get(s) > 0.5);
		}
	}

	@Test
	public void imageRecognitionLearnsTheDigits() {
		ImageRecognition task = new ImageRecognition();
		task.epoch = 6;
		// With 6 epochs two correctRatio lines are expected, and the second must exceed 50 %.
		List<Double> ratios = numbers(run(task), "correctRatio=([0-9.]+) %");
		assertEquals(2, ratios.size());
		assertTrue(ratios.toString(), ratios.get(1) > 50.0);
	}
}
