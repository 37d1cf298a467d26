/*
 * Checks two static helpers of DJ: the print variants, with System.out swapped for an in-memory
 * stream so their exact output can be compared, and permutationRandom, whose result must hold
 * every index once.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import tensor.DoubleTensor;

public class DJTest {

	@Test
	public void printFamilyBuildsLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			DJ._print("start");
			DJ._print_(" i=", 5);
			DJ.print_(", eta=", 0.5);
			DJ.print(", ok");
			DJ.print("x", DoubleTensor.DT.tensor(2, 1, "1,2"));
		} finally {
			// Restoring System.out in finally keeps later tests printing to the console even if a
			// print call throws.
			System.setOut(out);
		}
		String n = System.lineSeparator();
		// Line separators come from System.lineSeparator while the tensor's rows are joined by \n,
		// so the expected text matches on any platform.
		assertEquals(n + "start" + n + n + " i=5, eta=0.5, ok" + n + "x\n1.0\n2.0" + n, log.toString());
	}

	@Test
	public void permutationRandomHoldsEachIndexOnce() {
		ArrayList<Integer> list = DJ.permutationRandom(50);
		// After sorting, matching 0 to 49 position by position together with size 50 proves no
		// index is missing or repeated.
		Collections.sort(list);
		for(int i = 0; i < 50; i++) assertEquals(i, (int)list.get(i));
		assertEquals(50, list.size());
	}
}
