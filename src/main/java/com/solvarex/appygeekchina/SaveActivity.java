/*
 * Saves the News passed as the first launch parameter, records it in stats, shows a toast and
 * finishes without displaying anything.
 */
package com.solvarex.appygeekchina;

import android.os.Bundle;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;

public class SaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, Object... params) {
        News news = (News)params[0];
        saveNews(news);
        Stats.onSaveNews(news);
        makeToast(getString(R.string.news_saved));
        finish();
    }
}
