/*
 * Loads the launcher's article flow on a background thread and fills an ArticlesAdapter with
 * section headers and articles. When created, the task takes the refresh, empty and progress views
 * from the activity. It shows progress unless a pull-to-refresh is already spinning, and disables
 * refreshing until the results are applied. A load error is shown as a toast and leaves an empty
 * list, so the views are still restored.
 */
package com.solvarex.appygeekchina.launcher;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////////////////////
// ArticlesLoader
////////////////////////////////////////////////////////////////////////////////////////////////////

public final class ArticlesLoader {

    public static void load(Activity activity, ArticlesAdapter adapter) {
        new ArticlesTask(activity, adapter).execute();
    }

    private static class ArticlesTask extends AsyncTask<Object, Exception, ArrayList<News>> {
        private Context m_context;
        private ArticlesAdapter m_adapter;

        private SwipeRefreshLayout m_refresh;
        private View m_empty;
        private View m_progress;

        public ArticlesTask(Activity activity, ArticlesAdapter adapter) {
            m_context = activity;
            m_adapter = adapter;

            m_refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
            m_empty = activity.findViewById(R.id.empty);
            m_progress = activity.findViewById(R.id.progress);
        }

        @Override
        protected void onPreExecute() {
            if (!m_refresh.isRefreshing()) {
                m_empty.setVisibility(View.GONE);
                m_progress.setVisibility(View.VISIBLE);
            }
            // Disabling the refresh layout blocks a second pull while this load is running.
            m_refresh.setEnabled(false);
        }

        @Override
        protected ArrayList<News> doInBackground(Object... args) {
            ArrayList<News> flow;
            try {
                Tag tag = Tag.makeTag(m_context, -1015, null, 0, null);
                flow = API.getFlow(m_context, tag, 1, 0, Integer.MAX_VALUE, false, "minus1");
            } catch (Exception e) {
                // The error goes through publishProgress so the toast is shown on the main thread,
                // and the empty list still lets onPostExecute reset the views.
                publishProgress(e);
                flow = new ArrayList<News>();
            }
            return flow;
        }

        @Override
        protected void onProgressUpdate(Exception... e) {
            showErrorMessage(m_context, e[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<News> articles) {
            m_adapter.clear();
            int sectionId = 0;
            int size = 0;
            for (News article : articles) {
                // Articles without media are skipped. A header is added whenever an article's
                // section id differs from the last kept one, and at most five articles follow each
                // header, matching the five section sizes ArticlesLayout has tables for. For
                // example, seven articles in one section give a header plus five items.
                if (article.medias.size() == 0) continue;
                if (article.section.id != sectionId) {
                    m_adapter.add(article.section);
                    sectionId = article.section.id;
                    size = 0;
                }
                if (size < 5) {
                    m_adapter.add(article);
                    size++;
                }
            }
            m_adapter.notifyDataSetChanged();
            m_empty.setVisibility((m_adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
            // Only the indicator that onPreExecute left showing is hidden.
            if (m_refresh.isRefreshing()) m_refresh.setRefreshing(false);
            else m_progress.setVisibility(View.GONE);
            m_refresh.setEnabled(true);
        }
    }

    // Utilities

    private static void showErrorMessage(Context context, Exception e) {
        Log.e(e);
        Activity.makeToast(context, Log.getThrowableString(e));
    }
}
