package task;

/**
 * Base class of the tasks that the Console runs, each on its own thread.
 * A task waits on itself while pauseFlag is set, and ends its loop once abortFlag is set.
 */
public abstract class Task implements Runnable {
	protected volatile boolean pauseFlag = false;
	protected volatile boolean abortFlag = false;
	private Thread taskThread;

	public abstract void runTask();

	@Override
	public void run() {
		runTask();
	}

	public void start() {
		taskThread = new Thread(this);
		taskThread.start();
	}

	public boolean isAlive() {
		return taskThread != null && taskThread.isAlive();
	}

	public synchronized void pause() {
		pauseFlag = true;
	}

	public synchronized void resume() {
		pauseFlag = false;
		notify();
	}

	/**
	 * A paused task is woken so that it can end.
	 */
	public synchronized void abort() {
		abortFlag = true;
		resume();
	}
}
