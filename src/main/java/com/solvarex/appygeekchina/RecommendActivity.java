/*
 * Shows a dialog for recommending a news item from the connected account, with an editable comment
 * prefilled from the caller's arguments. onCreate refuses to run without a connected account.
 * showRecommend builds the dialog around a view filled by populateView, and dismissing the dialog
 * by either button finishes the activity.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.ext.text.format.DateUtils;
import android.ext.widget.DialogAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.ext.widget.TextViewUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.adapters.Utils;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;

public class RecommendActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// Check if recommending is possible
		if (!AccountManager.isConnected(this))
			throw new IllegalStateException("Not connected");

		// args[0] must be the News; args[1] is an optional initial comment that defaults to an
		// empty string.
		News news = (News) args[0];
		// Initial comment
		String comment = (args.length > 1) ? (String) args[1] : "";
		showRecommend(news, comment);
	}

	private void showRecommend(final News news, final String comment) {
		View content = DialogAdapter.inflate(this, R.layout.recommend);

		Account account = AccountManager.getAccount(this);
		populateView(content, account, news);

		final EditText edit = (EditText) content.findViewById(R.id.edit);

		// The positive button sends the edited text, logs a share and shows a toast. Cancel does
		// nothing itself because the dismiss listener closes the activity.
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setView(content)
		.setPositiveButton(R.string.recommend_action, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Recommend the news
				recommendNews(news, edit.getText().toString());
				if (comment != null)
					Stats.onShareNews(news, "MR Recommend");
				// Feedback
				makeToast(getString(R.string.news_recommended));
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				RecommendActivity.this.finish();
			}
		});

		// Show the soft keyboard and pan the window
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		showDialog(dlg);

		// The text is set after the dialog is shown, and the cursor is placed after the end of the
		// prefilled comment.
		edit.setText(comment);
		edit.setSelection(comment.length());
	}

	private void populateView(View view, Account account, News news) {
		// Set user icon
		ImageView_ icon = (ImageView_) view.findViewById(R.id._icon);
		Utils.setImageBitmap(icon, account);

		// Set user name
		TextView name = (TextView) view.findViewById(R.id._name);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setText(account.name());

		// Set provider icon
		ImageView_ providerIcon = (ImageView_) view.findViewById(R.id.icon);
		// The provider icon gets radius 0; the user icon keeps its default.
		providerIcon.setRadius(0);
		ImageViewUtils.setImageBitmap(providerIcon, API.getProviderIconUrl(this, news, 32));

		// Set provider name
		TextView providerName = (TextView) view.findViewById(R.id.name);
		providerName.setTypeface(Typeface.DEFAULT_BOLD);
		providerName.setText(news.provName);

		// Set date
		TextView date = (TextView) view.findViewById(R.id.date);
		// Publication time is shown relative to API.currentTimeMillis().
		date.setText(DateUtils.getRelativeTimeSpanString(this, news.pubDate, API.currentTimeMillis()));

		View preview = view.findViewById(R.id.preview);
		ImageView img = (ImageView) preview.findViewById(R.id.img);

		// The preview's layout width and height size the requested image URL. Only the first media
		// entry is used, and news without media gets the default image.
		int width = preview.getLayoutParams().width;
		int height = preview.getLayoutParams().height;

		// Set preview image
		if (news.medias.size() > 0) {
			String url = API.getImageUrl(this, news.medias.get(0).url, width, height, 34);
			ImageViewUtils.setImageBitmap(img, url);
		}
		else
			ImageViewUtils.setImageResource(img, R.drawable.default_image);

		// Set title
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(news.title);
		// The title's text locale follows the news locale.
		TextViewUtils.setTextLocale(title, news.locale);
	}
}
