package pl.renvivo_extended_library.list_queue;

import java.util.LinkedList;

/**
 * Runs the tasks given to QueueTask.executeForQueue one at a time, in the order they were
 * queued. Call it from the main thread, as AsyncTask requires.
 */
public class ListTaskQueue {
	private final LinkedList<QueueTask<?, ?, ?>> pending = new LinkedList<QueueTask<?, ?, ?>>();
	private QueueTask<?, ?, ?> running;

	void add(QueueTask<?, ?, ?> task) {
		pending.add(task);
		if (running == null) startNext();
	}

	/**
	 * Called by a queued task once it has finished or was cancelled.
	 */
	void onTaskFinished(QueueTask<?, ?, ?> task) {
		if (running == task) {
			running = null;
			startNext();
		}
	}

	private void startNext() {
		running = pending.poll();
		if (running != null) running.startFromQueue();
	}
}
