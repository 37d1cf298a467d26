/*
 * Builds a GraphViewer from the given epoch, interval, names and tensor on its own thread, started
 * by the constructor, then shows it; the volatile field lets other threads read the viewer once
 * run has set it.
 */
package view;

import tensor.Tensor;

public class GraphViewerLauncher implements Runnable{
	private volatile GraphViewer graphViewer;
	Thread graphViewerThread;
	int epoch; int interval; String[] dataName; Tensor graphData;
	
	public GraphViewerLauncher(int epoch, int interval, String[] dataName, Tensor graphData) {
		this.epoch = epoch;
		this.interval = interval;
		this.dataName = dataName;
		this.graphData = graphData;
		
		// All fields are assigned before the thread starts, so run sees them.
		this.graphViewerThread = new Thread(this);
		this.graphViewerThread.setPriority(Thread.NORM_PRIORITY);
		startThread();
	}
	
	private void startThread() {
		graphViewerThread.start();
	}

	@Override
	public void run() {
		graphViewer = new GraphViewer(epoch, interval, dataName, graphData);
		graphViewer.setVisible(true);
	}
	
	/**
	 * Returns null until run has assigned the viewer, which may be just after construction.
	 */
	public GraphViewer getGraphViewer() { return graphViewer; }
}
