/*
 * Renders Swing viewers off screen and compares pixel arrays before and after new data arrives.
 * PatternViewer is built with four pattern types and zero tensors, then given non-zero data for
 * each one. GraphViewer gets two updates at different steps before its picture is compared.
 */
package view;

import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import tensor.DoubleTensor;

/**
 * Each viewer draws the data it is given: after an update its picture is no longer the one of
 * its first, all-zero data.
 */
public class ViewerTest {

	static int[] picture(JComponent component) throws Exception {
		// Lets pending layout and repaint events run first, so width, height and contents are
		// current.
		SwingUtilities.invokeAndWait(() -> {});
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> component.paint(image.getGraphics()));
		// The packed RGB values of every pixel form one array that Arrays.equals can compare
		// whole.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	static void assertRedrawn(int[] before, JComponent component) throws Exception {
		assertFalse(Arrays.equals(before, picture(component)));
	}

	@Test
	public void patternTypesDrawTheirData() throws Exception {
		// Each type code is paired with the zero tensor at the same index; the shapes given here
		// are those the later update uses.
		PatternViewer viewer = new PatternViewer(new int[]{2, 4, 5, 1}, new DoubleTensor[]{
				DoubleTensor.DT.tensor(3, 1, 0.0), DoubleTensor.DT.tensor(4, 1, 0.0),
				DoubleTensor.DT.tensor(1, 10, 2, 0.0), DoubleTensor.DT.tensor(8, 8, 0.0)});
		int[][] before = new int[4][];
		for(int p = 0; p < 4; p++) before[p] = picture(viewer.patternPanel[p]);

		DoubleTensor curve = DoubleTensor.DT.tensor(3, 3, "-1,0,1, 0.5,0.1,-0.5, -0.5,0.2,0.5");
		DoubleTensor iris = DoubleTensor.DT.tensor(4, 3, "-1,0,1, 1,0,-1, 0.9,0.5,0.1, 0,1,2");
		DoubleTensor digits = DoubleTensor.DT.tensor(2, 10, 2, 0.0);
		// Two non-zero entries in the second slice give the third pattern something other than
		// zeros to draw.
		digits.setElement(1, 3, 0, 0.8);
		digits.setElement(1, 3, 1, 1.0);
		DoubleTensor image = DoubleTensor.DT.tensor(8, 8, 0.0);
		image.setElement(2, 5, 16.0);
		viewer.updatePattern(curve, iris, digits, image);
		for(int p = 0; p < 4; p++) assertRedrawn(before[p], viewer.patternPanel[p]);
	}

	@Test
	public void graphDrawsItsLines() throws Exception {
		DoubleTensor graphData = DoubleTensor.DT.tensor(2, 1, 0.0);
		GraphViewer viewer = new GraphViewer(100, 10, new String[]{"a", "b"}, graphData);
		int[] before = picture(viewer.graphPanel);
		graphData.setElement(0, 0, 0.5);
		// Two updates at steps 9 and 19 give the graph successive points to draw, with the second
		// series changed only before the second update.
		viewer.updateGraph(9, graphData);
		graphData.setElement(1, 0, 0.2);
		viewer.updateGraph(19, graphData);
		assertRedrawn(before, viewer.graphPanel);
	}
}
