/*
 * Checks DoubleTensor and IntegerTensor against hand-worked values. The cases cover a text-file
 * round trip, the matrix product, element-wise operations, transpose and reshape, activations and
 * their derivatives, an AdaGrad step, dropout and statistics, and a shape mismatch that only logs.
 * Tensors are built from comma strings by t, and assertValues reads them back row by row within
 * 1e-9.
 */
package tensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

public class TensorTest {
	/**
	 * Used for exact results; assertValues uses the looser 1e-9.
	 */
	static final double EPS = 1e-12;

	@Before
	public void checksOn() {
		// ImageRecognition, run by another test in this JVM, turns the checks off.
		Tensor.resetStopCheckFlag();
	}

	static DoubleTensor t(int ni, int nj, String values) {
		return DoubleTensor.DT.tensor(ni, nj, values);
	}

	static void assertValues(String expected, DoubleTensor actual) {
		String[] value = expected.split(",");
		double[] flat = new double[value.length];
		for(int k = 0; k < value.length; k++) flat[k] = Double.parseDouble(value[k].trim());
		double[] got = new double[value.length];
		int nj = actual.getLength(2);
		// Flat index k maps to (k / nj, k % nj), so with nj = 3, k = 4 reads (1,1). Only rank-2
		// tensors fit.
		for(int k = 0; k < value.length; k++) got[k] = actual.getElement(k / nj, k % nj);
		assertArrayEquals(flat, got, 1e-9);
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		DoubleTensor a = t(2, 3, "1.5,-2,3e-5, 4,5,6");
		try {
			assertTrue(a.savetxt("TensorTest.txt"));
			DoubleTensor b = DoubleTensor.DT.loadtxt("TensorTest.txt");
			assertArrayEquals(new int[]{2, 3}, b.getLength());
			assertValues("1.5,-2,3e-5, 4,5,6", b);

			// The file is written under "resorce" and loadtxt finds it by bare name, so the load
			// and save names are relative to that directory.
			Files.writeString(Paths.get("resorce", "TensorTest.txt"), "3,1,4,1,5\n");
			IntegerTensor digits = IntegerTensor.IT.loadtxt("TensorTest.txt");
			assertEquals(5, digits.getLength(2));
			// In "3,1,4,1,5" the element (0,2) is 4.
			assertEquals(4, digits.getElement(0, 2));
		} finally {
			Files.deleteIfExists(Paths.get("resorce", "TensorTest.txt"));
		}
	}

	@Test
	public void productAndElementWise() {
		DoubleTensor a = t(2, 3, "1,2,3, 4,5,6");
		DoubleTensor b = t(3, 2, "7,8, 9,10, 11,12");
		DoubleTensor c = DoubleTensor.DT.tensor(2, 2);
		c.dot(a, b);
		// 1*7 + 2*9 + 3*11 = 58, and 4*8 + 5*10 + 6*12 = 154.
		assertValues("58,64, 139,154", c);

		DoubleTensor d = t(2, 3, "6,5,4, 3,2,1");
		DoubleTensor r = DoubleTensor.DT.tensor(2, 3);
		r.add(a, d);
		assertValues("7,7,7, 7,7,7", r);
		r.sub(a, d);
		assertValues("-5,-3,-1, 1,3,5", r);
		r.mul(a, d);
		assertValues("6,10,12, 12,10,6", r);
		// this as an operand, as the tasks use it
		r.add(r, a);
		// 6,10,12,12,10,6 from mul, plus a's 1..6.
		assertValues("7,12,15, 16,15,12", r);
	}

	@Test
	public void transposeColumnsAndReshape() {
		DoubleTensor a = t(2, 3, "1,2,3, 4,5,6");
		DoubleTensor aT = DoubleTensor.DT.tensor(3, 2);
		aT.transpose(a);
		// a's (i,j) goes to (j,i).
		assertValues("1,4, 2,5, 3,6", aT);

		DoubleTensor column = DoubleTensor.DT.tensor(3, 1);
		// Row 1 of a becomes a 3x1 column.
		column.transposeRow(a, 1);
		assertValues("4,5,6", column);
		// Column 1 of aT equals row 1 of a.
		column.getColumn(aT, 1);
		assertValues("4,5,6", column);

		DoubleTensor b = DoubleTensor.DT.tensor(3, 2);
		b.reshape(a);
		// Elements keep their row-major order across the new shape.
		assertValues("1,2, 3,4, 5,6", b);
		DoubleTensor cube = DoubleTensor.DT.tensor(3, 1, 2, 0.0);
		cube.reshape(a);
		// In the 3x1x2 cube, (2,0,0) is flat index 4, which holds 5.
		assertEquals(5.0, cube.getElement(2, 0, 0), EPS);
	}

	@Test
	public void activationsAndTheirDerivatives() {
		DoubleTensor u = t(3, 1, "1000,1001,1002");
		DoubleTensor y = DoubleTensor.DT.tensor(3, 1);
		y.softmax(u);
		double e = Math.E;
		// exp(1000) alone overflows to infinity. After the max 1002 is taken off, the terms are
		// e^-2, e^-1 and 1, the same ratios as 1, e and e*e.
		assertValues((1 / (1 + e + e * e)) + "," + (e / (1 + e + e * e)) + "," + (e * e / (1 + e + e * e)), y);

		DoubleTensor v = t(3, 1, "-2,0,3");
		y.sigmoid(v);
		assertValues((1 / (1 + Math.exp(2))) + ",0.5," + (1 / (1 + Math.exp(-3))), y);

		DoubleTensor dEdY = t(3, 1, "2,4,6");
		DoubleTensor dEdU = DoubleTensor.DT.tensor(3, 1);
		dEdU.diffSigmoid(t(3, 1, "0.5,0.25,1"), dEdY);
		// 2*0.5*0.5 = 0.5, 4*0.25*0.75 = 0.75, and 6*1*0 = 0.
		assertValues("0.5,0.75,0", dEdU);
		dEdU.diffReLU(v, dEdY);
		// Only 3 is above 0; the 0 in v counts as not positive.
		assertValues("0,0,6", dEdU);
	}

	@Test
	public void adaGradStepsAndClearsTheSum() {
		DoubleTensor w = t(1, 2, "1,1");
		DoubleTensor g = t(1, 2, "3,-4");
		DoubleTensor h = t(1, 2, "0,9");
		w.adaGrad(g, h, 0.5);
		assertValues("9,25", h);
		// h becomes 0+9 = 9 and 9+16 = 25. The steps are 0.5*3/3 = 0.5 and 0.5*(-4)/5 = -0.4, so w
		// becomes 0.5 and 1.4.
		assertValues((1 - 0.5 * 3 / 3) + "," + (1 + 0.5 * 4 / 5), w);
		assertValues("0,0", g);
	}

	@Test
	public void dropOutAndNormalize() {
		DoubleTensor mask = DoubleTensor.DT.tensor(50, 1, 0.5);
		// With rate 0, nextDouble() < 0 never holds, so every element is 1. With rate 1 it always
		// holds, so every element is 0.
		mask.getDropOut(0.0);
		assertEquals(1.0, mask.average(), EPS);
		mask.getDropOut(1.0);
		assertEquals(0.0, mask.average(), EPS);

		DoubleTensor a = t(2, 2, "1,2, 3,6");
		assertEquals(3.0, a.average(), EPS);
		// The average is 12/4 = 3. The squared deviations 4,1,0,9 sum to 14, and 14/4 = 3.5.
		assertEquals(Math.sqrt(3.5), a.stdDev(), EPS);
		DoubleTensor n = a.normalize();
		assertEquals(0.0, n.average(), EPS);
		assertEquals(1.0, n.stdDev(), EPS);
		// normalize returns a new tensor and leaves a as it was.
		assertValues("1,2, 3,6", a);
	}

	@Test
	public void shapeMismatchLogsAndChangesNothing() {
		DoubleTensor a = t(2, 3, "1,2,3, 4,5,6");
		DoubleTensor r = t(2, 2, "9,9, 9,9");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// a.a is 2x3 by 2x3, whose inner lengths 3 and 2 differ.
			r.dot(a, a);
			r.add(r, a);
			r.mul(a, t(1, 3, "1,2,3"));
		} finally {
			System.setOut(out);
		}
		// None of the three failed calls may write to r.
		assertValues("9,9, 9,9", r);
		assertTrue(log.toString().contains("***** ERROR ***** DoubleTensor.dot()"));
		assertTrue(log.toString().contains("***** ERROR ***** DoubleTensor.add()"));
		assertTrue(log.toString().contains("***** ERROR ***** DoubleTensor.mul()"));
	}
}
