/*
 * Opens the moods dialog for the news entry in args[0], fullscreen when args[1] is true, logs a
 * dialog-open stat on each resume, and finishes once the moods change.
 */
package com.solvarex.appygeekchina;

import android.os.Bundle;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.widget.MoodsDialog;

public class MoodsActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle state, Object[] args) {
		boolean fullscreen = (args.length > 1) ? ((Boolean) args[1]) : false;
		if (fullscreen) setWindowFullscreen(true);
		
		News entry = (News) args[0];
		new MoodsDialog(this).show(entry);
	}
	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		
		Stats.onOpenDialog("moods", true);
	}
	
	@Override
	public void onMoodsChanged() {
		finish();
	}
}
