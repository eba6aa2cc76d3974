package pl.renvivo_extended_library.list_queue;

import android.os.AsyncTask;

/**
 * An AsyncTask that can also wait its turn in a ListTaskQueue. Subclasses that override
 * onPostExecute or onCancelled must call super, which tells the queue the task is done.
 */
public abstract class QueueTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private ListTaskQueue queue;
	private Params[] queuedParams;

	/**
	 * Queues the task, which starts when the tasks queued before it have finished. position is
	 * the list position the task works for; a null queue starts the task at once.
	 */
	public void executeForQueue(ListTaskQueue queue, int position, Params... params) {
		if (queue == null) {
			execute(params);
		} else {
			this.queue = queue;
			this.queuedParams = params;
			queue.add(this);
		}
	}

	void startFromQueue() {
		execute(queuedParams);
	}

	@Override
	protected void onPostExecute(Result result) {
		if (queue != null) queue.onTaskFinished(this);
	}

	@Override
	protected void onCancelled() {
		if (queue != null) queue.onTaskFinished(this);
	}
}
