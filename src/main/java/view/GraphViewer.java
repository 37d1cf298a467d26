package view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import tensor.DoubleTensor;
import tensor.Tensor;

/**
 * Line chart of the task's measures: epochs 0 to epoch across, one line per row of graphData,
 * named in the legend by dataName.
 */
public class GraphViewer extends JFrame {
	static final Color[] COLOR = {Color.RED, Color.BLUE, new Color(0, 150, 0), Color.MAGENTA};
	static final int MARGIN = 40;

	int epoch;
	String[] dataName;
	/**
	 * One point per update: the epoch, then the value of each line. Changed on the event thread only.
	 */
	ArrayList<double[]> points = new ArrayList<double[]>();
	JPanel graphPanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			drawGraph(g, getWidth(), getHeight());
		}
	};

	public GraphViewer(int epoch, int interval, String[] dataName, Tensor graphData) {
		super("GraphViewer");
		this.epoch = epoch;
		this.dataName = dataName;
		graphPanel.setBackground(Color.WHITE);
		graphPanel.setPreferredSize(new Dimension(500, 350));
		add(graphPanel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocation(0, 500);
	}

	/**
	 * Adds the point (i, row value) to each line.
	 */
	public void updateGraph(int i, DoubleTensor graphData) {
		double[] point = new double[dataName.length + 1];
		point[0] = i;
		for(int n = 0; n < dataName.length; n++) point[n + 1] = graphData.getElement(n, 0);
		SwingUtilities.invokeLater(() -> {
			points.add(point);
			graphPanel.repaint();
		});
	}

	private void drawGraph(Graphics g, int width, int height) {
		double max = 0.0;
		for(double[] point : points) {
			for(int n = 1; n < point.length; n++) max = Math.max(max, point[n]);
		}
		if(max == 0.0) max = 1.0;
		int w = width - 2 * MARGIN;
		int h = height - 2 * MARGIN;

		g.setColor(Color.BLACK);
		g.drawRect(MARGIN, MARGIN, w, h);
		g.drawString("0", MARGIN - 10, height - MARGIN + 15);
		g.drawString("epoch " + epoch, width - MARGIN - 60, height - MARGIN + 15);
		g.drawString(String.format("%.3g", max), 2, MARGIN);
		for(int n = 0; n < dataName.length; n++) {
			g.setColor(COLOR[n % COLOR.length]);
			g.drawString(dataName[n], MARGIN + 10 + 110 * n, MARGIN - 10);
			for(int p = 1; p < points.size(); p++) {
				double[] a = points.get(p - 1);
				double[] b = points.get(p);
				g.drawLine(MARGIN + (int)(w * a[0] / epoch), MARGIN + h - (int)(h * a[n + 1] / max),
						MARGIN + (int)(w * b[0] / epoch), MARGIN + h - (int)(h * b[n + 1] / max));
			}
		}
	}
}
