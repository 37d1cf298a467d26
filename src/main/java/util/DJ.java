package util;

import java.util.ArrayList;
import java.util.Collections;

import tensor.DoubleTensor;
import tensor.Tensor;
import view.GraphViewerLauncher;
import view.PatternViewerLauncher;

/**
 * The tasks' helper: log output, viewers and random order.
 * print ends the line, print_ leaves it open, and a leading _ starts on a new line.
 */
public class DJ {
	private static StringBuilder line = new StringBuilder();

	public static void print_(String text) {
		line.append(text);
	}

	public static void print(String text) {
		print_(text);
		LogEditor.print(line.toString());
		line.setLength(0);
	}

	public static void _print_(String text) {
		print("");
		print_(text);
	}

	public static void _print(String text) {
		print("");
		print(text);
	}

	/**
	 * The value is shown by its toString; a tensor starts on the next line, row by row.
	 */
	private static String join(String text, Object value) {
		return text + (value instanceof Tensor ? "\n" : "") + value;
	}

	public static void print_(String text, Object value) {
		print_(join(text, value));
	}

	public static void print(String text, Object value) {
		print(join(text, value));
	}

	public static void _print_(String text, Object value) {
		_print_(join(text, value));
	}

	public static void _print(String text, Object value) {
		_print(join(text, value));
	}

	public static void _printList(String name, ArrayList<Double> list) {
		_print(name + " = " + list);
	}

	public static PatternViewerLauncher pattern(int type, DoubleTensor data) {
		return new PatternViewerLauncher(type, data);
	}

	public static PatternViewerLauncher pattern(int type0, DoubleTensor data0, int type1, DoubleTensor data1) {
		return new PatternViewerLauncher(type0, data0, type1, data1);
	}

	public static GraphViewerLauncher graph(int epoch, int interval, String[] dataName, DoubleTensor graphData) {
		return new GraphViewerLauncher(epoch, interval, dataName, graphData);
	}

	/**
	 * 0 to n-1 in random order.
	 */
	public static ArrayList<Integer> permutationRandom(int n) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i = 0; i < n; i++) list.add(i);
		Collections.shuffle(list);
		return list;
	}
}
