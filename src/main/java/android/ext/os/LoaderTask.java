/*
 * Runs doInBackground through the AsyncTask wrapper and routes its outcome to a listener as
 * success, failure or cancel, optionally showing a progress dialog meanwhile. The result or error
 * is published as the single progress value, so the outcome callback runs on the main thread after
 * the work ends, and onPostExecute then hides the progress UI. Cancelling only sets a flag: the
 * work is not interrupted, but its result is then reported through onCancel.
 */
package android.ext.os;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.ext.widget.AlertUtils;
import android.view.View;

import com.solvarex.appygeekchina.R;

public abstract class LoaderTask<T> implements OnResultListener<T>{
	private boolean m_cancelable = true;
	private boolean m_canceled = false;
	private View m_view;
	private ProgressDialog m_progress;
	
	private OnResultListener<T> m_listener;
	private Context m_context;

	public LoaderTask(Context context) {
		this(context, null);
	}

	public LoaderTask(Context context, OnResultListener listener) {
		m_context = context;
		m_listener = listener;
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * Clears m_view, creates a new dialog with the given message and applies the current
	 * cancelable setting to it.
	 */
	public LoaderTask setProgress(String message) {
		m_view = null;
		m_progress = AlertUtils.createProgressDialog(m_context, message);
		updateProgress();
		return this;
	}

	public LoaderTask setProgress(boolean enable) {
		if (enable)
			setProgress(m_context.getString(R.string.loading));
		else {
			m_view = null;
			m_progress = null;
		}
		return this;
	}

	private void updateProgress() {
		if (m_progress != null) {
			m_progress.setCancelable(m_cancelable);
			// Cancelling the dialog marks the task canceled, so the finished result goes to
			// onCancel instead of onSuccess.
			m_progress.setOnCancelListener(m_cancelable?new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoaderTask.this.cancel();
				}
			}:null);
		}
	}

	protected abstract T doInBackground() throws Exception;
	
	public void cancel() {
		m_canceled = true;
	}
	
	public boolean isCanceled() {
		return m_canceled;
	}
	
	@Override
	public void onSuccess(T result) {
		if(m_listener!=null)
			m_listener.onSuccess(result);
	}

	@Override
	public void onFailure(Throwable e) {
		if(m_listener!=null)
			m_listener.onFailure(e);
		else
			Log.e(e);
	}

	@Override
	public void onCancel() {
		if(m_listener!=null)
			m_listener.onCancel();
		else
			Log.w("Task canceled");
	}
	
	public void execute() {
		new AsyncTask<T>(m_context) {
			private Throwable m_error;

			protected void onPreExecute() {
				if(m_progress!=null)
					m_progress.show();
				if(m_view!=null)
					m_view.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected void doInBackground() throws Exception {
				try {
					T result = LoaderTask.this.doInBackground();
					publishProgress(result);
				} catch (Throwable t) {
					m_error = t;
					// Publishing null still triggers delivery, because AsyncTask tells a published
					// null apart from none; m_error then selects onFailure.
					publishProgress(null);
				}
			}
	
			@Override
			protected void onProgressUpdate(T result) {
				// When the task is cancelable, a destroyed hosting activity counts as a cancel, so
				// no result is delivered to it.
				if (m_cancelable && m_context instanceof Activity && ((Activity) m_context).isDestroyed())
					LoaderTask.this.cancel();
				if (isCanceled())
					onCancel();
				else if (m_error != null)
					onFailure(m_error);
				else
					onSuccess(result);
			}
	
			@Override
			protected void onPostExecute() {
				if(m_progress!=null)
					m_progress.hide();
				if(m_view!=null)
					m_view.setVisibility(View.GONE);
			}
		}.execute();
	}
}
