/*
 * Submits doInBackground to an executor and logs any exception it throws. The default is one
 * shared single-thread executor, so tasks using it run one after another. If the executor rejects
 * the task, execute() logs that and retries after one second through a Handler on the calling
 * thread.
 */
package android.ext.os;

import android.ext.util.Log;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class SimpleAsyncTask {
	public static final ExecutorService DEFAULT_EXECUTOR = Executors.newSingleThreadExecutor();
	private final Runnable RETRY = new Runnable() {
		@Override
		public void run() {
			SimpleAsyncTask.this.execute();
		}
	};

	private ExecutorService m_executor;
	private final Runnable TASK = new Runnable() {
		@Override
		public void run() {
			try {
				doInBackground();
			} catch (Throwable t) {
				showErrorMessage(t);
			}
		}
	};

	public SimpleAsyncTask() {
		this(DEFAULT_EXECUTOR);
	}

	public SimpleAsyncTask(ExecutorService executor) {
		m_executor = executor;
	}

	protected abstract void doInBackground() throws Exception;
	
	public void execute() {
		try {
			// The same TASK runnable is submitted on each call, so repeated calls run the work
			// again.
			m_executor.submit(TASK);
		}
		catch(RejectedExecutionException e) {
			Log.w(e);
			// wait and try again
			new Handler().postDelayed(RETRY, 1000);
		}
	}

	private void showErrorMessage(Throwable t) {
		Log.e(t);
	}

}
