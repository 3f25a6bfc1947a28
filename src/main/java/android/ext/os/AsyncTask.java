/*
 * Wraps the platform AsyncTask so a subclass runs doInBackground on an executor and hands over at
 * most one progress value, which is delivered on the main thread when the work ends. Each
 * execute() creates a fresh inner CoreTask. A thread-local lets publishProgress() find that task
 * from the worker thread, and a shared list lets cancel() reach every running task. Exceptions
 * from the callbacks are logged and shown as a toast instead of propagating.
 */
package android.ext.os;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncTask<T> {
	private static final Object NONE = new Object();
	public static final Executor DEFAULT_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
	/**
	 * Holds the CoreTask running on the current worker thread; it is set and removed around
	 * doInBackground, so publishProgress works only from inside it.
	 */
	private final ThreadLocal m_task = new ThreadLocal();
	private final Runnable RETRY = new Runnable() {
		@Override
		public void run() {
			AsyncTask.this.execute();
		}
	};
	
	private Context m_context;
	private Executor m_executor;
	private final ArrayList m_tasks = new ArrayList();

	public AsyncTask(Context context) {
		this(context, DEFAULT_EXECUTOR);
	}

	public AsyncTask(Context context, Executor executor) {
		m_context = context;
		m_executor = executor;
	}

	public Context getContext() {
		return m_context;
	}

	protected void onPreExecute() {
	}

	protected abstract void doInBackground() throws Exception;
	
	protected abstract void onProgressUpdate(T result);

	protected void onPostExecute() {
	}

	public void execute() {
		try {
			new CoreTask().executeOnExecutor(m_executor);
		}
		catch(RejectedExecutionException e) {
			Log.w(e);
			// wait and try again
			new Handler().postDelayed(RETRY, 1000);
		}
	}

	public void cancel() {
		// Iterates over a copy, since worker threads add and remove entries while this loop runs.
		for(AsyncTask<T>.CoreTask task:(ArrayList<AsyncTask<T>.CoreTask>)m_tasks.clone())
			task._cancel();
	}

	public void publishProgress(T result) {
		((CoreTask)m_task.get())._publishProgress(result);
	}
	
	private void showErrorMessage(Throwable t) {
		Log.e(t);
		Activity.makeToast(m_context, Log.getThrowableString(t));
	}
	
	private class CoreTask extends android.os.AsyncTask<Void, T, Throwable> {
		/**
		 * NONE marks that nothing has been published yet, so a published null is still delivered.
		 */
		private Object m_result = NONE;
		private boolean m_canceled = false;
		private boolean m_finished = false;

		@Override
		protected void onPreExecute() {
			try {
				AsyncTask.this.onPreExecute();
			} catch (Throwable t) {
				showErrorMessage(t);
			}
		}

		@Override
		protected Throwable doInBackground(Void... unused) {
			Throwable result = null;
			m_task.set(this);
			m_tasks.add(this);
			try {
				AsyncTask.this.doInBackground();
			} catch (Throwable t) {
				result = t;
			}
			m_task.remove();
			m_tasks.remove(this);
			return result;
		}

		@Override
		protected void onProgressUpdate(T... values) {
			try {
				AsyncTask.this.onProgressUpdate(values[0]);
			} catch (Throwable t) {
				showErrorMessage(t);
			}
		}

		@Override
		protected void onPostExecute(Throwable result) {
			// The m_finished guard keeps this from running twice, once from cancel() and once from
			// the platform when the background work returns; a cancelled task drops its stored
			// value.
			if(!m_finished) {
				if (!m_canceled && m_result != NONE)
					onProgressUpdate((T)m_result);
				m_finished = true;
				Throwable error = result;
				if (error != null)
					showErrorMessage(error);
				try {
					AsyncTask.this.onPostExecute();
				} catch (Throwable t) {
					showErrorMessage(t);
				}
			}
		}

		/**
		 * Only the first call stores a value; a second call throws, and doInBackground catches
		 * that and reports it as the task's error.
		 */
		private void _publishProgress(T result) {
			if(m_result==NONE)
				m_result = result;
			else
				throw new IllegalStateException("publishProgress() has already been called");
		}

		private void _cancel() {
			m_canceled = true;
			CoreTask.this.onPostExecute(null);
		}
	}
}
