/*
 * Shows a 3D tag cloud and opens FlowActivity for the tag the user picks. The first launch
 * parameter supplies the tags. A News object gives its own tags, trimmed to the configured cloud
 * size. Any other object is treated as a Tag whose tags load in a background task. The cloud shape
 * is stored in preferences under "currentShape", and the highlighted tag is kept in the instance
 * state under "currentTag". Both are read back in onCreate.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.os.Bundle;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;
import com.solvarex.appygeekchina.widget.Cloud3dView;

import java.util.ArrayList;

public class CloudActivity extends BaseActivity implements Cloud3dView.OnTagClickListener {

	private Tag	m_tag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params) {
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setWindowDimAmount(0.8f);
		
		setContentView(R.layout.cloud);
		
		// shape (0 = flat, 1 = sphere, 2 = barrel)
		final SharedPreferences prefs = getPreferences();
		// Falls back to the sphere shape when no shape has been saved yet.
		final int shape = prefs.getInt("currentShape", 1);
		
		// tag
		Tag currentTag = null; 
		if (savedInstanceState != null) {
			currentTag = savedInstanceState.getParcelable("currentTag");
		}
		
		// cloud
		final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		cloud.setShape(shape);
		// Uses a smaller radius in landscape, 0.7 against 0.8 in portrait.
		cloud.setRadius(isLandscape()? 0.7f : 0.8f);
		cloud.setOnTagClickListener(this);
		cloud.requestFocus();
				
		findViewById(R.id.flat).setOnClickListener(this);
		findViewById(R.id.sphere).setOnClickListener(this);
		findViewById(R.id.barrel).setOnClickListener(this);
		
		// load tags
		initTags(params[0], currentTag);
		
		// set tutorial triggers
		final SharedPreferences.Editor editor = Preferences.getSharedPreferences(this, FlowActivity.class).edit();
		// Written to FlowActivity's preferences, not to this activity's own.
		editor.putBoolean("tutorial2", true);
		editor.apply();
	}
	
	@Override
	protected void onResume(boolean isFirstTime) {
		super.onResume(isFirstTime);
		final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		// m_tag stays null when the cloud was opened from a News object, because only initTags'
		// non-News branch sets it.
		Stats.onOpenCloud(m_tag, cloud.getShape());
	}
	
	@Override
	public boolean isDialog() {
		return false;
	}
	
	private void initTags(Object param, Tag currentTag) {
		if (param instanceof News) {
			final int maxTags = getResources().getInteger(R.integer.tags_cloud_size);
			// Works on a copy, so trimming leaves the News object's own tag list unchanged.
			final ArrayList<Tag> tags = new ArrayList<Tag>(((News)param).tags);
			// Removes from the end, so the first maxTags tags are kept. For example, 30 tags with
			// a cloud size of 20 keeps indices 0 to 19.
			while (tags.size() > maxTags) {
				tags.remove(tags.size() - 1);
			}
			
			setupTags(tags, currentTag);
			
		} else {
			// Any parameter that is not a News is cast to Tag, so a different type fails here.
			m_tag = (Tag)param;
			loadTags(m_tag, currentTag);
		}
	}
	
	private void loadTags(final Tag tag, final Tag currentTag) {
		new BaseTask<ArrayList<Tag>>(this) {
			
			@Override
			protected void doInBackground() throws Exception {
				// The id -1002 switches from the API call to the saved news tags, trimmed in the
				// same way as the News branch.
				if(tag.id != -1002){
					final int maxTags = getResources().getInteger(R.integer.tags_cloud_size);
					final ArrayList<Tag> tags = API.getTags(CloudActivity.this, tag, maxTags);
					publishProgress(tags);
				} else {
					// load news root tags
					final int maxTags = getResources().getInteger(R.integer.tags_cloud_size);
					final ArrayList<Tag> tags = CloudActivity.this.getSavedNewsTags();
					while (tags.size() > maxTags) {
						tags.remove(tags.size() - 1);
					}
					publishProgress(tags);
				}
				
			}
			
			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {
				// The result can arrive after the activity is gone, so the cloud is only updated
				// while it still exists.
				if (!CloudActivity.this.isDestroyed()) {
					CloudActivity.this.setupTags(tags, currentTag);
				}
			}
			
		}.execute();
	}
	
	private void setupTags(ArrayList<Tag> tags, Tag currentTag) {
		// A null or empty list is replaced by one placeholder tag with id 0, which onTagClick
		// ignores.
		if (tags == null || tags.size() == 0) {
			tags = new ArrayList<Tag>();
			tags.add(Tag.makeTag(this, 0, getString(R.string.no_tags), 0, null));
		}
		final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		cloud.setTags(tags);
		cloud.setCurrentTag(currentTag);
		cloud.startLayoutAnimation(true, false, 1000);
	}
	
	@Override
	public void onTagClick(Cloud3dView parent, final Tag tag, int position) {
		if (tag.id != 0) {
			final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
			cloud.startLayoutAnimation(false, false, 500);
			
			// The 500 ms delay matches the 500 ms exit animation started just above.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Stats.onCloudSelection(tag);
					startActivity(FlowActivity.class, tag);
					finish();
				}
				
			}, 500);
		}
	}
	
	@Override
	protected boolean onClick(int id) {
		boolean processed = false;
		
		switch (id) {
			case R.id.flat: {
				setShape(0);
				processed = true;
				break;
			}
			case R.id.sphere: {
				setShape(1);
				processed = true;
				break;
			}
			case R.id.barrel: {
				setShape(2);
				processed = true;
				break;
			}
		}
		
		// Returns false for any view id other than the three shape buttons.
		return processed;
	}
	
	private void setShape(int newShape) {
		((Cloud3dView)findViewById(R.id.cloud)).setShape(newShape, 500);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		// onCreate reads this back under the same key when the activity is recreated.
		outState.putParcelable("currentTag", cloud.getCurrentTag());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		editor.putInt("currentShape", cloud.getShape());
		super.onSavePreferences(editor);
	}
	
}
