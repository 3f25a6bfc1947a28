/*
 * Wraps the AsyncTask base so each load shows a progress view from the activity, plus an optional
 * one inside a container, before the work and hides it afterwards. execute() always starts a
 * background load. refresh(force) starts one only if forced or at least 60 seconds after the last
 * start. execute(result) replays a known result on the UI thread without background work.
 */
package com.solvarex.appygeekchina.tasks;

import android.content.res.Resources;
import android.ext.os.AsyncTask;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;

public abstract class BaseTask<T> extends AsyncTask<T> {
  private BaseActivity m_activity;
  /**
   * Start time in milliseconds of the last load. At 0, the first unforced refresh runs at once.
   */
  private long m_time = 0;
  private View m_progress;
  private View m_containerProgress;
  
  public BaseTask(BaseActivity activity) {
    this(activity, null);
  }
  
  public BaseTask(BaseActivity activity, View container) {
    super(activity);
    m_activity = activity;
    m_progress = activity.findViewById(R.id.progress);
    if (container != null) {
      m_containerProgress = container.findViewById(R.id.progress);
    }
  }
  
  public BaseActivity getActivity() {
    return m_activity;
  }
  
  public Resources getResources() {
    return m_activity.getResources();
  }
  
  @Override
  protected void onPreExecute() {
    if (m_progress != null) {
      m_progress.setVisibility(View.VISIBLE);
    }
    if (m_containerProgress != null) {
      m_containerProgress.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  protected void onPostExecute() {
    if (m_progress != null) {
      m_progress.setVisibility(View.GONE);
    }
    if (m_containerProgress != null) {
      m_containerProgress.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void execute() {
    refresh(true);
  }
  
  public void execute(final T result) {
    long now = System.currentTimeMillis();
    m_time = now;
    onPreExecute();
    // The replay is posted with zero delay so it runs after the current call returns, and it is
    // skipped if the activity was destroyed in the meantime.
    getActivity().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!getActivity().isDestroyed()) {
          onProgressUpdate(result);
          onPostExecute();
        }
      }
    }, 0);
  }
  
  public void refresh(boolean force) {
    long now = System.currentTimeMillis();
    // Example: if the last start was at 100000 ms, a call at 130000 ms is ignored and a call at
    // 160000 ms runs.
    if (force || now >= m_time + 60000) {
      m_time = now;
      super.execute();
    }
  }
}
