/*
 * Runs an incremental tag search from an autocomplete field. Each edit that reaches two characters
 * and differs from the last query is stored in m_text and schedules a lookup one second later.
 * Only one lookup is pending at a time, held in m_lastMessage, so further typing replaces it. The
 * background task fetches tags, plus RSS tags when enabled, and shows them only if the query still
 * equals m_text. Picking a result opens FlowActivity and closes the search, and voice input fills
 * the field so it takes the same path as typing.
 */
package com.solvarex.appygeekchina;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.TintManager;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvarex.appygeekchina.adapters.BaseAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.social.RSS;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchActivity extends BaseActivity implements TextWatcher, OnItemClickListener, OnEditorActionListener
{
	/**
	 * Created while the activity is constructed on the main thread, so the delayed search
	 * runnables run on the UI thread.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Last query sent to the search, or null while the text is below the autocomplete threshold;
	 * used to skip repeated searches and to drop stale results.
	 */
	private String m_text;
	/**
	 * The single pending search runnable, if any; only _postDelayed sets or clears it.
	 */
	private Runnable m_lastMessage;
	
	@Override
	protected void onCreate(Bundle state, Object[] args)
	{
		setWindowAnimations(R.anim.none, R.anim.fade_enter, R.anim.fade_exit, R.anim.none);
		// Keyboard opens with the screen; pan instead of resize keeps the layout from being
		// squeezed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Must come before setContentView so the inflated views pick up the dark dialog theme.
		if (isNightMode())
			setTheme(R.style.Theme_Black_Dialog);
		
		setContentView(R.layout.search);
		setActionBarButton(R.id.close, R.string.close, R.drawable.ic_btn_close);
		setActionBarButton(R.id.speak, R.string.options_search, R.drawable.ic_btn_speak);

		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		// Below two characters enoughToFilter() is false: "a" clears results, "ab" schedules a
		// search.
		edit.setThreshold(2);
		// Keeps the RGB of the default text color and forces alpha to 0x80, e.g. 0xFF333333
		// becomes 0x80333333, a half-transparent hint in the same hue.
		edit.setHintTextColor(0x80000000|edit.getTextColors().getDefaultColor()&0xFFFFFF);
		edit.addTextChangedListener(this);
		edit.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult, android.R.attr.colorBackground));
		edit.setOnEditorActionListener(this);
		edit.setOnItemClickListener(this);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		// Both are routed to onClick: a tap on the bar itself does nothing, and a tap on the
		// content around it closes the screen.
		findViewById(R.id.action_bar_).setOnClickListener(this);
		findViewById(android.R.id.content).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		
		// Reset must come first so isWide() measures the bar with its natural widths, not the
		// weights from a previous updateLayout.
		resetLayout();
		updateLayout();
	}
	
	@Override
	protected void onResume(boolean pause)
	{
		super.onResume(pause);
		
		// Only this class records the search-open stat; the CatalogActivity subclass skips it.
		if (!(this instanceof CatalogActivity))
			Stats.onOpenSearch();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any pending delayed search so loadResults cannot run after the activity is gone.
		_postDelayed(null, 0);
		
		super.onDestroy();
	}
	
	/******************************************************** Layout ********************************************************/
	
	@Override
	public boolean isDialog()
	{
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		if (!(this instanceof CatalogActivity))
		{
			resetLayout();
			updateLayout();
			
			// Reruns the resume path, which for this class records another search-open stat.
			onResume(true);
		}
	}
	
	/**
	 * Restores the natural layout: both logo and speak button visible, logo at wrap_content, field
	 * fixed at 400dp, and no weights.
	 */
	private void resetLayout()
	{
		View actionBar = findViewById(R.id.action_bar_);
		actionBar.getLayoutParams().height = (int)getActionBarHeight();
		
		findViewById(R.id.logo).setVisibility(View.VISIBLE);
		findViewById(R.id.speak).setVisibility(View.VISIBLE);
		
		View logo = findViewById(R.id.logo);
		LayoutParams lp = (LayoutParams)logo.getLayoutParams();
		
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.weight = 0;
		
		View edit = findViewById(R.id.edit);
		lp = (LayoutParams)edit.getLayoutParams();
		
		lp.width = dip(400);
		lp.weight = 0;
	}
	
	/**
	 * Measures the action bar with no size limits to get the width its content wants. It is wide
	 * when the window exceeds that, e.g. a 1080px window and a 900px bar leave room for the logo.
	 */
	private boolean isWide()
	{
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		View actionBar = findViewById(R.id.action_bar_);
		actionBar.measure(widthMeasureSpec, heightMeasureSpec);
		
		return getWindowWidth()>actionBar.getMeasuredWidth();
	}
	
	/**
	 * Wide: the logo takes the spare width and the field keeps 400dp. Narrow: the logo is hidden
	 * and the field fills the bar. The speak button shows only if a speech recognizer is
	 * installed.
	 */
	private void updateLayout()
	{
		boolean wide = isWide();
			
		View fill = findViewById(wide?R.id.logo:R.id.edit);
		LayoutParams lp = (LayoutParams)fill.getLayoutParams();
		
		lp.width = 0;
		lp.weight = 1.0f;
		
		findViewById(R.id.logo).setVisibility(wide?View.VISIBLE:View.GONE);
	
		findViewById(R.id.speak).setVisibility(isSpeechRecognizerEnabled()?View.VISIBLE:View.GONE);
	}
	
	/******************************************************* Search *********************************************************/
	
	private void loadResults(final String text)
	{
		// Read on the calling thread before the task starts, so the background code sees a fixed
		// choice.
		final boolean rss = RSS.isEnabled(this);
		
		new BaseTask<ArrayList<Tag>>(this)
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				
				// The close button is hidden while a search runs and shown again in onPostExecute.
				setActionBarButtonVisibility(R.id.close, false);
			}
			
			@Override
			protected void doInBackground() throws Exception
			{
				int size = getResources().getInteger(R.integer.tags_search_size);
				
				ArrayList<Tag> tags = API.searchTags(SearchActivity.this, text, size, 0, false, false);
				
				// Same size and offset as the first query, differing only in the last flag; these
				// results are appended after the first set.
				if (rss)
					tags.addAll(API.searchTags(SearchActivity.this, text, size, 0, false, true));
				
				publishProgress(tags);
			}
			
			@Override
			protected void onProgressUpdate(ArrayList<Tag> result)
			{
				// Drops stale results. If a reply for "pho" arrives after the text became "phon",
				// m_text differs and nothing is shown.
				if (!isDestroyed() && text.equals(m_text))
					setResults(result);
			}
			
			@Override
			protected void onPostExecute()
			{
				super.onPostExecute();
				
				setActionBarButtonVisibility(R.id.close, true);
			}
		
		}.execute();
	}
	
	protected String getQuantityString(Tag tag, int count)
	{
		// Plural resource chosen by tag type, with news as the default.
		int resId = R.plurals.news;
		
		if (tag.isPhotos())
			resId = R.plurals.photos;
		else if (tag.isVideos())
			resId = R.plurals.videos;
			
		return ResourcesUtils.getQuantityString(this, resId, count);
	}
	
	// Moves null and RSS tags to the end of the list
	protected void fixSort(ArrayList<Tag> items)
	{
		// i only advances past kept tags, because a removed tag lets the next item slide into slot
		// i. l shrinks so tags already moved to the tail are not visited again. Example: [A, rss,
		// B, null] becomes [A, B, null, rss] with l=3, then [A, B, rss, null] with l=2, and the
		// loop stops at i=2.
		for (int i=0, l=items.size(); i<l; )
		{
			Tag tag = items.get(i);
		
			if (tag!=null && !tag.isRSS())
			{
				i++;
				continue;
			}
			
			items.remove(tag);
			
			items.add(tag);
			
			l -= 1;
		}
	}
	
	/**
	 * Cancels the previous runnable before posting the new one, so at most one search is pending;
	 * passing null only cancels.
	 */
	protected void _postDelayed(Runnable runnable, long delayMillis)
	{
		if (m_lastMessage!=null)
		{
			m_handler.removeCallbacks(m_lastMessage);
			
			m_lastMessage = null;
		}
		
		if (runnable!=null)
		{
			m_handler.postDelayed(runnable, delayMillis);
			
			m_lastMessage = runnable;
		}
	}
	
	private void search(final String text)
	{
		if (text!=null && text.length()!=0)
			_postDelayed(new Runnable()
			{
				@Override
				public void run()	{ loadResults(text); }
			
			}, 1000);
		else 
		{
			AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
			// Empty text detaches the adapter, which clears the dropdown, and cancels any pending
			// search.
			edit.setAdapter((ArrayAdapter<?>)null);
			
			_postDelayed(null, 0);
		}
	}
	
	/**
	 * Returns false when already empty so the close button can fall back to finishing.
	 * setText(null) fires afterTextChanged, which clears the results.
	 */
	private boolean clear()
	{
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		
		if (edit.getText().length()==0)
			return false;
		
		edit.setText(null);
		return true;
	}
	
	private void setResults(ArrayList<Tag> tags)
	{
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		
		// Ordered by count, then fixSort moves null and RSS tags to the end.
		TagsAdapter adapter = new TagsAdapter(this, tags, Tag.ORDER_BY_COUNT);
		edit.setAdapter(adapter);
		
		adapter.sort();
		edit.showDropDown();
		
		Stats.onSearchResults(m_text, tags);
	}
	
	private class TagsAdapter extends BaseAdapter<Tag>
	{
		public TagsAdapter(BaseActivity activity, ArrayList<Tag> items, Comparator<Tag> comparator)
		{
			super(activity, R.layout.search_item, items);
			
			setComparator(comparator);
		}
		
		@Override
		protected void populateView(int index, View view, Tag item)
		{
			TextView name = (TextView)findViewById(view, R.id.name);
			name.setText(item.name);
			
			// RSS tags get the RSS icon and all others the tag icon, in the right-hand drawable
			// slot (index 2), which setColorFilter then targets with the text color.
			int resId = item.isRSS()?R.drawable.ic_rss:R.drawable.ic_tag;
			
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			TextViewUtils.setColorFilter(name, 2, name.getCurrentTextColor());
			
			TextView count = (TextView)findViewById(view, R.id.count);
			count.setText(getQuantityString(item, item.count));
			// INVISIBLE rather than GONE keeps a row's height and alignment the same when the
			// count is zero.
			count.setVisibility(item.count>0?View.VISIBLE:View.INVISIBLE);
		}
	
		@Override
		protected void performSort(ArrayList<Tag> items, Comparator comparator)
		{
			// fixSort runs after the comparator so null and RSS tags end up last whatever their
			// counts.
			super.performSort(items, comparator);
			
			fixSort(items);
		}
	}
	
	/****************************************************** Callbacks ********************************************************/
	
	@Override
	public void afterTextChanged(Editable text)
	{
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		
	    if (edit==null)
	    	return;
	    
	    // Resetting m_text here means retyping the same two characters later searches again
	    // instead of being skipped.
	    if (!edit.enoughToFilter())
	    {
	    	m_text = null;
	    	search(null);
	    }
	    else if (!text.toString().equals(m_text))
	    {
	    	m_text = text.toString();
	    	search(m_text);
	    }
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	@Override
	public boolean onEditorAction(TextView v, int id, KeyEvent event)
	{
	    switch(id)
	    {
	    // The keyboard's search key just shows the current results and hides the keyboard; the
	    // results come from the pending debounced search.
	    case EditorInfo.IME_ACTION_SEARCH:
	        showDropDown();
			closeSoftKeyboard();
	        break;
	    // Hardware Enter arrives as IME_NULL with a key event. It acts only on key down, but the
	    // key up is also consumed so it isn't handled elsewhere.
	    case EditorInfo.IME_NULL:
	        if (event==null || event.getKeyCode()!=KeyEvent.KEYCODE_ENTER) 
	        	return false;
	        
	        if (event.getAction()==KeyEvent.ACTION_DOWN)
	        {
	        	showDropDown();
				closeSoftKeyboard();
	        }
	        break;
	    default:
	        return false;
	    }

	    return true;
	}
	
	private void showDropDown()
	{
		EditText edit = (EditText)findViewById(R.id.edit);
	   	
	    if (edit instanceof AutoCompleteTextView) 
	    	((AutoCompleteTextView)edit).showDropDown();
	}
	
	@Override
	protected boolean onClick(int id)
	{
		switch (id) 
		{
		case R.id.close:
			// The first press clears the text; a press on an empty field closes the screen.
			if (!clear()) finish();
			break;
		
		case R.id.speak:
			// The keyboard is hidden before the recognizer opens on top.
			closeSoftKeyboard();
			startSpeechRecognizer();
			break;
			
		case R.id.action_bar_:
			break;
			
		case android.R.id.content:
			finish();
			break;
			
		default:
			return false;
		}
	    
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id)
	{
		Tag tag = (Tag)parent.getItemAtPosition(index);
		
		Stats.onSearchSelection(tag);
		
		closeSoftKeyboard();
		
		// The search screen finishes after opening the feed, so Back skips it.
		startActivity(FlowActivity.class, tag);
		
		finish();
	}
	
	/******************************************************** Voice *******************************************************/
	
	protected void openSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.showSoftInput(findViewById(R.id.edit), 0);
	}
	
	protected void closeSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.edit).getWindowToken(), 0);
	}
	
	protected boolean isSpeechRecognizerEnabled()
	{
		// Enabled only if at least one installed activity can handle the speech intent.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
		
		return activities.size()>0;
	}
	
	protected void startSpeechRecognizer()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    
	    // Request code 1234 lets onActivityResult recognize this reply.
	    startActivityForResult(intent, 1234);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		if (requestCode==1234 && resultCode==RESULT_OK)
		{
			ArrayList<String> matches = result.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			EditText edit = (EditText)findViewById(R.id.edit);
			
			// Only the best match is used. Setting it fires afterTextChanged, so it goes through
			// the same debounced search as typed text.
			if (matches.size()>0)
				edit.setText(matches.get(0));
		}
		
		super.onActivityResult(requestCode, resultCode, result);
	}
}
