/*
 * Lets the user sign in to Twitter and then either return the resulting access token to the
 * calling activity or post a status message. onCreate picks the TwitterClient constructor from the
 * intent action and reuses a token saved in the instance state if there is one. With a token it
 * goes straight to the message editor; without one it fills the login form from the "twitter"
 * shared preferences. connect and send each run one TwitterClient call in an AsyncTask's
 * doInBackground and pass either null or the caught IOException through publishProgress to
 * onProgressUpdate, which decides what happens next. Both tasks share the single m_progress
 * dialog, shown in onPreExecute and dismissed in onPostExecute.
 */
package com.solvarex.appygeekchina.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.twitter.android.TwitterClient;

import java.io.IOException;

public class TwitterActivity extends Activity implements TextWatcher, View.OnClickListener {
	
	/**
	 * Both values are read from API when the instance is created, before onCreate runs, and are
	 * passed to every TwitterClient built here.
	 */
	private final String CONSUMER_KEY = API.getString("twitter_key");
	private final String CONSUMER_SECRET = API.getString("twitter_secret");
	
	/**
	 * Holds the token after a successful authorize; onSaveInstanceState writes that token into the
	 * saved state and onCreate reads it back.
	 */
	private TwitterClient m_client;
	private ProgressDialog m_progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params) {
		setWindowDimAmount(0.6f);
		setContentView(R.layout.twitter);
		
		// the DIAL action only logs in and hands the token back to the caller
		if ("social.intent.action.DIAL".equals(getIntent().getAction())) {
			// The DIAL flow never posts a message, so it uses the constructor that takes only the
			// key and secret, without the Activity.
			m_client = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);
		} else {
			m_client = new TwitterClient(this, CONSUMER_KEY, CONSUMER_SECRET);
		}
		
		// After a recreation the token is restored, so getToken below is non-null and the login
		// form is skipped.
		if (savedInstanceState != null) {
			String[] token = savedInstanceState.getStringArray("token");
			if (token != null) {
				// The array is read as token then secret, the same order loginSuccess uses for
				// TOKEN and TOKEN_SECRET.
				m_client.setToken(token[0], token[1]);
			}
		}

		// One dialog is created here and reused by every showProgress call, which only changes its
		// message.
		m_progress = makeProgress(getString(R.string.loading));
		
		getContentView().setOnClickListener(this);
		// Only a click whose view id is android.R.id.content reaches the cancel case in onClick.
		findViewById(android.R.id.content).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
		
		if (m_client.getToken() != null) {
			editMessage();
		} else {
			restoreSession();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive the activity's window if a task is still
		// running when the activity is destroyed.
		m_progress.dismiss();
		super.onDestroy();
	}

	/**
	 * Called with nulls when "remember" is unchecked, which overwrites any stored username and
	 * password.
	 */
	private void saveSession(String username, String password) {
		SharedPreferences.Editor editor = getSharedPreferences("twitter").edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.apply();
	}
	
	/**
	 * On a first run both getString calls return null, so the fields are set to null.
	 */
	private void restoreSession() {
		SharedPreferences prefs = getSharedPreferences("twitter");
		
		String username = prefs.getString("username", null);
		((EditText) findViewById(R.id.username)).setText(username);
		
		String password = prefs.getString("password", null);
		((EditText) findViewById(R.id.password)).setText(password);
		
		boolean saveSession = true;
		((CheckBox) findViewById(R.id.session)).setChecked(saveSession);
	}
	
	private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.content: {
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}

			case R.id.connect: {
				closeSoftKeyboard();
				
				String username = ((EditText) findViewById(R.id.username)).getText().toString();
				
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				// An empty username or password stops here with a toast, and nothing is saved or
				// sent.
				if (username.length() == 0 || password.length() == 0) {
					makeToast(getString(R.string.twitter_session_error));
					return;
				}
				
				// The save or clear happens before connect runs, so it takes effect whether or not
				// authorize succeeds.
				boolean saveSession = ((CheckBox) findViewById(R.id.session)).isChecked();
				if (saveSession) {
					saveSession(username, password);
				} else {
					saveSession(null, null);
				}
				
				connect(username, password);
				break;
			}
			
			case R.id.send: {
				closeSoftKeyboard();
				String msg = ((EditText) findViewById(R.id.message)).getText().toString();
				send(msg);
				break;
			}
		}
	}
	
	private void connect(final String username, final String password) {
		new AsyncTask<IOException>(this) {
			
			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.twitter_connecting));
			}

			@Override
			protected void doInBackground() throws Exception {
				// An IOException is reported through publishProgress and not thrown, so
				// onProgressUpdate receives null on success and the exception on failure.
				try {
					m_client.authorize(username, password);
					publishProgress(null);
				} catch (IOException e) {
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(IOException e) {
				if (e != null) {
					// The false argument leaves the activity open, so the user can correct the
					// credentials and retry.
					error(getString(R.string.twitter_connect_error), e, false);
				} else {
					if ("social.intent.action.DIAL".equals(getIntent().getAction())) {
						// The DIAL caller gets the token back and no message editor is shown.
						loginSuccess(username, password);
					} else {
						editMessage();
					}
				}
			}

			@Override
			protected void onPostExecute() {
				hideProgress();
			}
			
		}.execute();
	}
	
	/**
	 * Returns the username, token, token secret and user id to the caller as RESULT_OK extras,
	 * then closes the activity.
	 */
	private void loginSuccess(String username, String password) {
		Intent result = new Intent();
		result.putExtra("social.intent.extra.USERNAME", username);
		result.putExtra("social.intent.extra.TOKEN", m_client.getToken()[0]);
		result.putExtra("social.intent.extra.TOKEN_SECRET", m_client.getToken()[1]);
		result.putExtra("social.intent.extra.USER_ID", m_client.getUserId());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Prefills the message from EXTRA_TEXT. The listener is added before setText, so
	 * afterTextChanged sets the counter right away. It then hides flipper child 0 (the login form)
	 * and shows child 1.
	 */
	private void editMessage() {
		EditText edit = (EditText) findViewById(R.id.message);
		edit.addTextChangedListener(this);
		edit.setText(getIntent().getExtras().getString(Intent.EXTRA_TEXT));
		
		FrameLayout flipper = (FrameLayout) findViewById(R.id.flipper);
		flipper.getChildAt(0).setVisibility(View.GONE);
		flipper.getChildAt(1).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows the characters left out of 140. For example, 25 characters give 115, and 150
		// characters give -10.
		String msg = getString(R.string.twitter_info, 140 - s.length());
		((TextView) findViewById(R.id.count)).setText(msg);
	}
	
	private void send(final String msg) {
		new AsyncTask<IOException>(this) {
			
			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.twitter_sending));
			}

			@Override
			protected void doInBackground() throws Exception {
				try {
					m_client.setStatus(msg);
					publishProgress(null);
				} catch (IOException e) {
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(IOException e) {
				if (e != null) {
					// With true, showErrorMessage may finish the activity; the caller then sees
					// result code -2.
					error(getString(R.string.twitter_send_error), e, true);
					
					setResult(-2);
				} else {
					makeToast(getString(R.string.twitter_sent));
					
					// On success the caller gets RESULT_OK and the activity closes after a toast.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}

			@Override
			protected void onPostExecute() {
				hideProgress();
			}
			
		}.execute();
	}

	private void showProgress(String msg) {
		m_progress.setMessage(msg);
		m_progress.show();
	}

	private void hideProgress() {
		m_progress.dismiss();
	}
	
	private void error(String msg, Exception e, boolean finish) {
		// The exception is logged and the user sees only msg.
		Log.e(e);
		showErrorMessage(msg, finish);
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// getToken may still be null here; onCreate checks for null before using the array.
		outState.putStringArray("token", m_client.getToken());
		super.onSaveInstanceState(outState);
	}

}
