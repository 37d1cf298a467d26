package view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import tensor.DoubleTensor;

/**
 * One panel per pattern, side by side. The pattern types:
 * 1, an image (rank 2) in grey levels, lowest black, highest white;
 * 2, rows x, output and teacher: output (red) and teacher (blue) over x;
 * 4, rows input0, input1, output for the true class and class index: a point at (input0, input1)
 * in the class's colour, the larger the higher its output;
 * 5, rank 3 [sample][digit][0: output, 1: correct]: ten bars per sample, the correct digit's red and marked below.
 */
public class PatternViewer extends JFrame {
	static final Color[] CLASS_COLOR = {Color.RED, new Color(0, 150, 0), Color.BLUE};

	int[] type;
	/**
	 * Copies of the data last given. Replaced on the event thread only.
	 */
	DoubleTensor[] data;
	JPanel[] patternPanel;

	public PatternViewer(int[] type, DoubleTensor[] data) {
		super("PatternViewer");
		this.type = type;
		this.data = data;
		setLayout(new GridLayout(1, type.length));
		patternPanel = new JPanel[type.length];
		for(int p = 0; p < type.length; p++) {
			int n = p;
			patternPanel[p] = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					drawPattern(g, PatternViewer.this.type[n], PatternViewer.this.data[n], getWidth(), getHeight());
				}
			};
			patternPanel[p].setBackground(Color.WHITE);
			patternPanel[p].setPreferredSize(new Dimension(400, 400));
			add(patternPanel[p]);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocation(600, 500);
	}

	/**
	 * Replaces the data, one tensor per pattern, and repaints.
	 */
	public void updatePattern(DoubleTensor... data) {
		DoubleTensor[] copy = new DoubleTensor[data.length];
		for(int p = 0; p < data.length; p++) copy[p] = data[p].deepCopy();
		SwingUtilities.invokeLater(() -> {
			this.data = copy;
			repaint();
		});
	}

	/**
	 * The lowest value of rows fromRow to toRow of a rank-2 tensor, and their span (1 when all are
	 * equal).
	 */
	private static double[] range(DoubleTensor d, int fromRow, int toRow) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for(int i = fromRow; i <= toRow; i++) {
			for(int j = 0; j < d.getLength(2); j++) {
				min = Math.min(min, d.getElement(i, j));
				max = Math.max(max, d.getElement(i, j));
			}
		}
		return new double[]{min, max > min ? max - min : 1.0};
	}

	private static int scale(double value, double[] range, int pixels) {
		return (int)((value - range[0]) / range[1] * pixels);
	}

	private void drawPattern(Graphics g, int type, DoubleTensor d, int width, int height) {
		int w = width - 20;
		int h = height - 20;
		switch(type) {
		case 1: {
			int ni = d.getLength(1);
			int nj = d.getLength(2);
			double[] range = range(d, 0, ni - 1);
			for(int i = 0; i < ni; i++) {
				for(int j = 0; j < nj; j++) {
					int grey = scale(d.getElement(i, j), range, 255);
					g.setColor(new Color(grey, grey, grey));
					g.fillRect(10 + w * j / nj, 10 + h * i / ni, w / nj + 1, h / ni + 1);
				}
			}
			break;
		}
		case 2: {
			double[] xRange = range(d, 0, 0);
			double[] yRange = range(d, 1, 2);
			for(int j = 0; j < d.getLength(2); j++) {
				int x = 10 + scale(d.getElement(0, j), xRange, w);
				g.setColor(Color.BLUE);
				g.fillOval(x - 3, 10 + h - scale(d.getElement(2, j), yRange, h) - 3, 6, 6);
				g.setColor(Color.RED);
				g.fillOval(x - 3, 10 + h - scale(d.getElement(1, j), yRange, h) - 3, 6, 6);
			}
			break;
		}
		case 4: {
			double[] xRange = range(d, 0, 0);
			double[] yRange = range(d, 1, 1);
			for(int j = 0; j < d.getLength(2); j++) {
				int size = 4 + (int)(12 * d.getElement(2, j));
				g.setColor(CLASS_COLOR[(int)d.getElement(3, j) % CLASS_COLOR.length]);
				g.fillOval(10 + scale(d.getElement(0, j), xRange, w) - size / 2,
						10 + h - scale(d.getElement(1, j), yRange, h) - size / 2, size, size);
			}
			break;
		}
		case 5: {
			int columns = Math.max(1, width / 80);
			int samples = Math.min(d.getLength(1), columns * Math.max(1, height / 50));
			int digits = d.getLength(2);
			for(int s = 0; s < samples; s++) {
				int left = 80 * (s % columns) + 5;
				int bottom = 50 * (s / columns) + 45;
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(left, bottom, left + 70, bottom);
				for(int k = 0; k < digits; k++) {
					int bar = (int)(40 * d.getElement(s, k, 0));
					boolean correct = d.getElement(s, k, 1) == 1.0;
					g.setColor(correct ? Color.RED : Color.BLUE);
					g.fillRect(left + 7 * k, bottom - bar, 5, bar);
					if(correct) g.fillRect(left + 7 * k, bottom + 1, 5, 3);
				}
			}
			break;
		}
		}
	}
}
