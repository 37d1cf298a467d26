/*
 * Opens a PatternViewer on a thread of its own. Each public constructor wraps its one or two
 * type/data pairs into arrays and starts that thread, and run builds the window and shows it.
 */
package view;

import tensor.DoubleTensor;

public class PatternViewerLauncher implements Runnable{
	/**
	 * Volatile because run writes it on the launcher thread while getPatternViewer may read it
	 * from another thread.
	 */
	private volatile PatternViewer patternViewer;
	Thread patternViewerThread;
	int[] type; DoubleTensor[] data;

	public PatternViewerLauncher(int type, DoubleTensor data) {
		this(new int[]{type}, new DoubleTensor[]{data});
	}

	public PatternViewerLauncher(int type0, DoubleTensor data0, int type1, DoubleTensor data1) {
		this(new int[]{type0, type1}, new DoubleTensor[]{data0, data1});
	}

	private PatternViewerLauncher(int[] type, DoubleTensor[] data) {
		this.type = type;
		this.data = data;

		this.patternViewerThread = new Thread(this);
		this.patternViewerThread.setPriority(Thread.NORM_PRIORITY);
		// As in GraphViewerLauncher, the viewer is built on this launcher's own thread.
		startThread();
	}

	private void startThread() {
		patternViewerThread.start();
	}

	@Override
	public void run() {
		patternViewer = new PatternViewer(type, data);
		patternViewer.setVisible(true);
	}

	/**
	 * Returns null until run has created the viewer.
	 */
	public PatternViewer getPatternViewer() { return patternViewer; }
}
