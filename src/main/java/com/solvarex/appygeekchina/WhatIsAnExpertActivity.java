/*
 * Explains expert status and lets the signed-in account apply for it. The apply button runs
 * withAccount, then openSurvey either opens the configured survey in a browser or, when either URL
 * is empty, applies directly. A successful application sends the request in a background task with
 * a progress indicator and then records the current account id. That id is saved under "appliedId"
 * through onSavePreferences and read back in onCreate. As a result, hasApplied hides the button
 * and shows the applied label only while that same account is signed in.
 */
package com.solvarex.appygeekchina;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.LoaderTask;
import android.ext.text.TextUtils;
import android.ext.util.Log;
import android.ext.widget.Button;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;

public class WhatIsAnExpertActivity extends BaseActivity {

	private String m_appliedAccountId;

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		// The black theme is applied only for night mode when the activity is not shown as a
		// dialog.
		if (!isDialog()) {
			if (isNightMode()) {
				setTheme(R.style.Theme_Black);
			}
		}

		m_appliedAccountId = getPreferences().getString("appliedId", null);

		setContentView(R.layout.what_is_an_expert);

		TextView message = (TextView) findViewById(R.id.message);
		// Replaces each "@s" placeholder in the layout's message with the app name.
		message.setText(TextUtils.replaceAll(message.getText(), "@s", getAppName()));

		updateLayout();

		Button apply = (Button) findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				withAccount(new Runnable() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void run() {
						openSurvey();
					}
				});
			}
		});
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		Stats.onOpenAccount("what-is-an-expert", null, 0);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		editor.putString("appliedId", m_appliedAccountId);
	}

	private void updateLayout() {
		Button apply = (Button) findViewById(R.id.apply);
		// Button and label are mutually exclusive, with both states derived from hasApplied.
		apply.setVisibility(hasApplied() ? View.GONE : View.VISIBLE);
		TextView applied = (TextView) findViewById(R.id.applied);
		TextViewUtils.setColorFilter(applied, 0, applied.getCurrentTextColor());
		applied.setVisibility(hasApplied() ? View.VISIBLE : View.GONE);
	}

	private void openSurvey() {
		String url = API.getUrl("survey");
		String redirectUrl = API.getUrl("survey_redirect");
		if (!url.isEmpty() && !redirectUrl.isEmpty()) {
			// A one-shot listener that removes itself after the first result of any kind. Only
			// RESULT_OK counts as the survey being answered.
			addOnActivityResultListener(new Activity.OnActivityResultListener() {
				@Override
				@SuppressWarnings("synthetic-access")
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					if (resultCode == RESULT_OK) {
						onSurveyAnswered();
					}
					removeOnActivityResultListener(this);
				}
			});
			openBrowser(this, url, redirectUrl);
		} else {
			onSurveyAnswered();
		}
	}

	private void onSurveyAnswered() {
		requestExpertStatus();
		Stats.onRequestExpertStatus();
	}

	private boolean hasApplied() {
		return (m_appliedAccountId != null) && m_appliedAccountId.equals(AccountManager.getAccountId(this));
	}

	private void requestExpertStatus() {
		new LoaderTask<Void>(this) {
			@Override
			protected Void doInBackground() throws Exception {
				API.requestExpertStatus(getContext(), AccountManager.getAccount(getContext()));
				return null;
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public void onSuccess(Void data) {
				// The account id is read when the request succeeds, so it reflects whichever
				// account is signed in at that moment.
				m_appliedAccountId = AccountManager.getAccountId(getContext());
				updateLayout();
			}

			@Override
			public void onFailure(Throwable e) {
				// On failure nothing is recorded, so the apply button stays visible for another
				// attempt.
				Log.e(e);
				makeToast(Log.getThrowableString(e));
			}
		}.setProgress(true).execute();
	}
}
