/*
 * Runs the account sign-in flow: it offers provider buttons, hands the chosen provider to
 * AuthenticationManager, then uses that result to show create or connect forms. It checks the
 * forms locally and sends them through AccountManager, turning failure status codes into follow-up
 * prompts. It also fills and saves the account-edit view. Only one dialog is open at a time,
 * tracked in m_dlg, and m_create, set by connect, decides whether a later "MR" result opens the
 * create form or the connect form. Final outcomes go to the Listener; the AuthenticationManager
 * callbacks come back through onSuccess, onError and onCancel.
 */
package com.solvarex.appygeekchina.accounts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ext.os.ParcelableUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.text.TextUtils;
import android.ext.widget.Button;
import android.ext.widget.DialogAdapter;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;

/**
 * Serves as the AuthenticationManager callback target, so authentication results re-enter this
 * class through onSuccess, onError and onCancel.
 */
public class ConnectionManager implements AuthenticationManager.Listener {

	/**
	 * Receives the final outcome of each flow; onConnect's create flag is true only when account
	 * creation reported status 3.
	 */
	public interface Listener {
		void onConnect(Account account, boolean create);

		void onUpdate(boolean updated);

		void onDisconnect();

		void onCancel();

		void onError(Throwable e);
	}

	private BaseActivity m_activity;
	private Context m_context;
	private Listener m_listener;
	/**
	 * Remembered from the last connect call so the asynchronous onSuccess callback can choose
	 * between the create and connect forms for "MR".
	 */
	private boolean m_create;
	/**
	 * The one dialog currently shown by this class, or null; showDialog replaces it and
	 * closeDialog clears it.
	 */
	private AlertDialog m_dlg;
	private AuthenticationManager m_manager;

	public ConnectionManager(BaseActivity activity, Listener listener) {
		m_manager = new AuthenticationManager(activity, this);
		m_context = activity;
		m_activity = activity;
		m_listener = listener;
	}

	/**
	 * Each provider is added only if the AuthenticationManager supports it. With simplified
	 * Chinese and all supported, the order is Weibo, Facebook, Twitter, Google, MR; otherwise it
	 * is Facebook, Twitter, Google, Weibo, MR.
	 */
	public String[] getAvailableProviders() {
		ArrayList<String> providers = new ArrayList<String>();
		if (isChinese(true))
			addProvider(providers, "Weibo");

		addProvider(providers, "Facebook");
		addProvider(providers, "Twitter");
		addProvider(providers, "Google");

		if (!isChinese(true))
			addProvider(providers, "Weibo");

		addProvider(providers, "MR");
		return providers.toArray(new String[providers.size()]);
	}

	private void addProvider(ArrayList<String> providers, String provider) {
		if (m_manager.isSupportedProvider(provider))
			providers.add(provider);
	}

	/**
	 * An unknown provider falls through every case and yields 0 as the background color.
	 */
	private int getButtonColor(String provider) {
		int color = 0;
		switch (provider) {
			case "Facebook":
				color = getColor(R.color.facebook_accent);
				break;

			case "Twitter":
				color = getColor(R.color.twitter_accent);
				break;

			case "Weibo":
				color = getColor(R.color.weibo_accent);
				break;

			case "Google":
				color = getColor(R.color.google_accent);
				break;

			case "MR":
				color = getColor(R.color.email_accent);
				break;
		}
		return color;
	}

	/**
	 * Returns null for an unknown provider, which leaves the button without a left icon.
	 */
	private Drawable getButtonIcon(String provider) {
		Drawable icon = null;
		switch (provider) {
			case "Facebook":
				icon = getDrawable(R.drawable.facebook_picto_small);
				break;

			case "Twitter":
				icon = getDrawable(R.drawable.twitter_picto_small);
				break;

			case "Weibo":
				icon = getDrawable(R.drawable.weibo_picto_small);
				break;

			case "Google":
				icon = getDrawable(R.drawable.google_picto_small);
				break;

			case "MR":
				icon = getDrawable(R.drawable.email_picto_small);
				break;
		}
		return icon;
	}

	/**
	 * Only "MR" varies by locale: outside Chinese it uses a dedicated email string, in Chinese the
	 * generic "connect with" format with "Email".
	 */
	private String getButtonLabel(String provider) {
		String label = null;
		switch (provider) {
			case "Facebook":
				label = getString(R.string.account_connect_with, "Facebook");
				break;

			case "Twitter":
				label = getString(R.string.account_connect_with, "Twitter");
				break;

			case "Weibo":
				label = getString(R.string.account_connect_with, getString(R.string.weibo_title));
				break;

			case "Google":
				label = getString(R.string.account_connect_with, "Google");
				break;

			case "MR":
				label = !isChinese() ? getString(R.string.account_connect_with_email) : getString(R.string.account_connect_with, "Email");
				break;
		}
		return label;
	}

	/**
	 * Builds one full-width chooser button with an 8dp bottom margin so stacked buttons are
	 * spaced; the caller attaches the click listener and tag.
	 */
	public View getButton(String provider) {
		//noinspection ConstantConditions
		Button button = (Button) DialogAdapter.inflate(m_context, R.layout.account_button);
		button.setBackgroundColor(getButtonColor(provider));
		button.setCompoundDrawablesWithIntrinsicBounds(getButtonIcon(provider), null, null, null);
		button.setText(getButtonLabel(provider));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, m_activity.dip(8));
		button.setLayoutParams(lp);
		return button;
	}

	private void closeSoftKeyboard() {
		// Focus is read from the open dialog when there is one, because the activity's focus does
		// not cover views inside the dialog window.
		View view = m_dlg != null ? m_dlg.getCurrentFocus() : m_activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Uses the standard OK and Cancel labels; cancelling hides the keyboard and reports onCancel
	 * to the Listener.
	 */
	private void showDialog(int titleId, View view, final Runnable next) {
		showDialog(titleId, view, getString(android.R.string.ok), getString(android.R.string.cancel), next, new Runnable() {
			@Override
			public void run() {
				closeSoftKeyboard();
				onCancel();
			}
		});
	}

	private void showDialog(int titleId, View view, final String ok, final String cancel, final Runnable next, final Runnable cancelEvent) {
		final AlertDialog dlg = new AlertDialog.Builder(m_context).setTitle(getString(titleId)).setView(view).create();
		// The empty listener only makes the dialog create a positive button; the real action is
		// attached after showing.
		if (next != null)
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		// Both the Cancel button and a back or outside cancel run the same cancelEvent, so either
		// way of leaving reports once through it.
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelEvent.run();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelEvent.run();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				closeSoftKeyboard();
				// The identity check keeps a dismissal of an older dialog, which can arrive after
				// the new one is stored, from clearing the newer m_dlg.
				if (m_dlg == dlg)
					m_dlg = null;
			}
		});
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Any previous dialog is dismissed before the new one is shown and stored, keeping at most
		// one open.
		closeDialog();
		m_activity.showDialog(m_dlg = dlg);
		// the positive button is rebound after showing so that it does not dismiss the dialog
		if (next != null)
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next.run();
				}
			});
	}

	private void closeDialog() {
		closeSoftKeyboard();
		if (m_dlg != null) {
			m_dlg.dismiss();
			m_dlg = null;
		}
	}

	/**
	 * With a null provider the user picks one from the chooser; otherwise authentication starts at
	 * once. Either way m_create is stored first for onSuccess.
	 */
	public void connect(String providerName, boolean create) {
		m_create = create;
		if (providerName == null)
			showAccountChooser(create);
		else
			m_manager.connect(providerName);
	}

	public boolean isConnecting() {
		return m_manager.isConnecting();
	}

	private void setText(View view, int id, String text) {
		EditText editText = (EditText) view.findViewById(id);
		editText.setText(text);
	}

	private String getText(View view, int id) {
		EditText editText = (EditText) view.findViewById(id);
		return editText.getText().toString();
	}

	/**
	 * With allText true the click target is the check's parent, so tapping the whole row including
	 * its label toggles the box.
	 */
	private void setCheckable(final CheckedTextView check, boolean allText) {
		View container = allText ? (View) check.getParent() : check;
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check.toggle();
			}
		});
	}

	private void show(View view, int id) {
		view.findViewById(id).setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the view from its parent instead of changing visibility, so it takes no space and
	 * later findViewById calls for that id return null.
	 */
	private void hide(View view, int id) {
		View v = view.findViewById(id);
		((ViewGroup) v.getParent()).removeView(v);
	}

	/**
	 * Each button carries its provider name as its tag, so one shared listener can start
	 * authentication for whichever was tapped.
	 */
	private void showAccountChooser(boolean create) {
		//noinspection ConstantConditions
		final View view = DialogAdapter.inflate(m_context, R.layout.account_chooser);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String provider = (String) v.getTag();
				m_manager.connect(provider);
			}
		};
		LinearLayout container = (LinearLayout) view.findViewById(R.id.chooser);
		for (String provider : getAvailableProviders()) {
			View button = getButton(provider);
			button.setOnClickListener(listener);
			button.setTag(provider);
			container.addView(button);
		}
		// With no next action, the chooser dialog gets only a Cancel button.
		showDialog(create ? R.string.account_create : R.string.account_connect, view, null);
	}

	@Override
	public void onSuccess(String provider, String id, String firstName, String lastName, String email, String icon) {
		// Only "MR" goes through a local form; any other provider's result is sent straight to
		// connectAccount.
		if (provider.equals("MR")) {
			if (m_create)
				showCreateAccount(provider, id, firstName, lastName, email, null, icon);
			else
				showConnectAccount(provider, getDefaultEmail(email), null, icon);
		} else
			connectAccount(provider, id, firstName, lastName, email, null, icon);
	}

	@Override
	public void onError(Throwable e) {
		m_listener.onError(e);
	}

	@Override
	public void onCancel() {
		m_listener.onCancel();
	}

	/**
	 * Turns a string resource into a thrown Exception whose message is the localized text; callers
	 * catch it and pass it to onError.
	 */
	private void error(int messageId) throws Exception {
		throw new Exception(getString(messageId));
	}

	private String validateFirstName(View view, int id) throws Exception {
		String firstName = getText(view, id);
		if (firstName.length() == 0)
			error(R.string.account_firstname_empty);
		// Length is counted in UTF-16 chars, so 50 is the limit in chars; 51 or more fails.
		if (firstName.length() > 50)
			error(R.string.account_firstname_invalid);
		return firstName;
	}

	private String validateLastName(View view, int id) throws Exception {
		String lastName = getText(view, id);
		if (lastName.length() == 0)
			error(R.string.account_lastname_empty);
		if (lastName.length() > 50)
			error(R.string.account_lastname_invalid);
		return lastName;
	}

	private String validateDescription(View view, int id) throws Exception {
		String description = getText(view, id);
		if (description.length() == 0)
			error(R.string.account_description_empty);
		if (description.length() > 100)
			error(R.string.account_description_invalid);
		return description;
	}

	private String validateEmail(View view, int id) throws Exception {
		String email = getText(view, id);
		if (email.length() == 0)
			error(R.string.account_email_empty);
		if (!email.matches(".+@.+\\..+"))
			error(R.string.account_email_invalid);
		return email;
	}

	private String validatePassword(View view, int id) throws Exception {
		String password = getText(view, id);
		if (password.length() == 0)
			error(R.string.account_password_empty);
		// Empty input gets the empty message; 1 to 5 characters get the invalid message.
		if (password.length() < 6)
			error(R.string.account_password_invalid);
		return password;
	}

	private void showCreateAccount(final String provider, final String id, String firstName, String lastName, String email, String password, final String icon) {
		//noinspection ConstantConditions
		final View view = DialogAdapter.inflate(m_context, R.layout.account_create);
		// In Chinese the full name goes in the first-name field and the last-name row is removed;
		// on submit Account.split divides it again.
		if (!isChinese()) {
			setText(view, R.id.firstname, firstName);
			setText(view, R.id.lastname, lastName);
		} else {
			String name = Account.concat(firstName, lastName);
			setText(view, R.id.firstname, name);
			hide(view, R.id.lastname);
		}
		setText(view, R.id.description, Account.getDefaultDescription(m_activity.getFavorites()));
		setText(view, R.id.email, email);
		setText(view, R.id.password, password);
		// Non-"MR" providers supply their own credentials, so the password row is removed, a
		// confirmation note shown, and the email field becomes the last field, ending with Done.
		if (!provider.equals("MR")) {
			show(view, R.id.confirm);
			hide(view, R.id.password);
			TextView email_ = (TextView) view.findViewById(R.id.email);
			email_.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		hide(view, R.id.digest);
		hide(view, R.id.newsletter);
		hide(view, R.id.privacy);
		TextView cgu = (TextView) view.findViewById(R.id.cgu);
		// The terms text's %s becomes the OK label, and its underlined part is swapped for a link
		// to the API's "cgu" URL, made clickable by LinkMovementMethod.
		cgu.setText(TextUtils.replace(cgu.getText(), "%s", getString(android.R.string.ok)));
		cgu.setText(TextUtils.replace(cgu.getText(), UnderlineSpan.class, new URLSpan(API.getUrl("cgu"))));
		cgu.setMovementMethod(LinkMovementMethod.getInstance());
		show(view, R.id.cgu);
		showDialog(provider.equals("MR") ? R.string.account_create : R.string.account_confirm_title, view, new Runnable() {
			@Override
			public void run() {
				// Fields are checked in order (name, email, password for "MR" only, description),
				// so the first failure is the one reported and nothing is sent.
				try {
					Account account = new Account();
					// The account id stays null for creation, while uid carries the provider's id.
					account.id = null;
					account.provider = provider;
					account.uid = id;
					if (!isChinese()) {
						account.firstName = validateFirstName(view, R.id.firstname);
						account.lastName = validateLastName(view, R.id.lastname);
					} else {
						String name = validateFirstName(view, R.id.firstname);
						String[] names = Account.split(name);
						account.firstName = names[0];
						account.lastName = names[1];
					}
					account.email = validateEmail(view, R.id.email);
					if (provider.equals("MR"))
						account.password = validatePassword(view, R.id.password);
					account.description = validateDescription(view, R.id.description);
					account.icon = icon;
					account.digest = true;
					account.newsletter = true;
					account.privacy = 1;
					createAccount(account);
				} catch (Exception e) {
					onError(e);
				}
			}
		});
	}

	/**
	 * When an email is pre-filled, focus moves to the password so the user can type it straight
	 * away.
	 */
	private void showConnectAccount(final String provider, String email, String password, final String icon) {
		//noinspection ConstantConditions
		final View view = DialogAdapter.inflate(m_context, R.layout.account_connect);
		setText(view, R.id.email, email);
		setText(view, R.id.password, password);
		if (email != null && email.length() > 0)
			view.findViewById(R.id.password).requestFocus();
		TextView forgot = (TextView) view.findViewById(R.id.forgot);
		forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The forgot-password link checks the email field first, so a missing or malformed
				// address reports an error instead of prompting a reset.
				try {
					final String email = validateEmail(view, R.id.email);
					resetPassword(email);
				} catch (Exception e) {
					onError(e);
				}
			}
		});
		showDialog(R.string.account_connect, view, new Runnable() {
			@Override
			public void run() {
				try {
					final String email = validateEmail(view, R.id.email);
					final String password = validatePassword(view, R.id.password);
					// Only email and password come from the form; uid and names stay null for this
					// login.
					connectAccount(provider, null, null, null, email, password, icon);
				} catch (Exception e) {
					onError(e);
				}
			}
		});
	}

	/**
	 * Asks before opening the create form, reusing the values gathered so far.
	 */
	private void askCreateAccount(final String provider, final String id, final String firstName, final String lastName, final String email, final String password, final String icon) {
		m_activity.showConfirmationMessage(getString(R.string.account_no_account_title), getString(R.string.account_no_account, getAppName()), getString(R.string.account_create), getString(android.R.string.cancel), new Runnable() {
			@Override
			public void run() {
				showCreateAccount(provider, id, firstName, lastName, email, password, icon);
			}
		});
	}

	private void askConnectAccount(final String provider, final String id, final String firstName, final String lastName, final String email, final String password, final String icon) {
		m_activity.showConfirmationMessage(getString(R.string.account_wait_for_confirmation_title), getString(R.string.account_wrong_password, getAppName()), getString(R.string.account_connect), getString(android.R.string.cancel), new Runnable() {
			@Override
			public void run() {
				showConnectAccount(provider, email, password, icon);
			}
		});
	}

	/**
	 * Only the email is used; confirming leads to the password-reset confirmation.
	 */
	private void askRetryAccount(final String provider, String id, String firstName, String lastName, final String email, String password, String icon) {
		m_activity.showConfirmationMessage(getString(R.string.account_wrong_password_title), getString(R.string.account_wrong_password, getAppName()), getString(R.string.account_forgot_title), getString(android.R.string.cancel), new Runnable() {
			@Override
			public void run() {
				resetPassword(email);
			}
		});
	}

	/**
	 * Confirming retries connectAccount with exactly the same values.
	 */
	private void askRefreshAccount(final String provider, final String id, final String firstName, final String lastName, final String email, final String password, final String icon) {
		m_activity.showConfirmationMessage(getString(R.string.account_wait_for_confirmation_title), getString(R.string.account_wait_for_confirmation, email), getString(R.string.refresh), getString(android.R.string.cancel), new Runnable() {
			@Override
			public void run() {
				connectAccount(provider, id, firstName, lastName, email, password, icon);
			}
		});
	}

	/**
	 * On success the open form is closed and the email saved as the login default. Status 3 counts
	 * as a new account and anything else as a login; onConnect is passed to the information
	 * message as its follow-up action.
	 */
	private void createAccount(final Account account) {
		AccountManager.create(m_context, account, new AccountManager.Listener() {
			@Override
			public void onSuccess(final Account account) {
				closeDialog();
				setDefaultEmail(account.email);
				if (account.status == 3) {
					m_activity.showInformationMessage(getString(R.string.account_creation_ok_title), getString(R.string.account_creation_ok, getAppName()), new Runnable() {
						@Override
						public void run() {
							m_listener.onConnect(account, true);
						}
					});
					Stats.onCreateAccount(account);
				} else {
					m_activity.showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable() {
						@Override
						public void run() {
							m_listener.onConnect(account, false);
						}
					});
					Stats.onConnectAccount(account);
				}
				// Passes create=true, so the terms are recorded as accepted before the privacy
				// value is checked.
				updatePrivacy(account, true);
			}

			@Override
			public void onFailure(AccountException e) {
				// Status 6 asks whether to log in instead and 7 offers a refresh; every other
				// status is reported as an error.
				switch (e.getStatus()) {
					case 6:
						askConnectAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password, account.icon);
						break;

					case 7:
						askRefreshAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password, account.icon);
						break;

					default:
						onError(e);
				}
			}
		});
	}

	/**
	 * Builds a login request from whatever is known: provider id and names for social providers,
	 * email and password for "MR". The description is the default built from the activity's
	 * favorites.
	 */
	private void connectAccount(final String provider, String id, String firstName, String lastName, String email, String password, String icon) {
		Account account = new Account();
		account.provider = provider;
		account.uid = id;
		account.firstName = firstName;
		account.lastName = lastName;
		account.email = email;
		account.password = password;
		account.description = Account.getDefaultDescription(m_activity.getFavorites());
		account.icon = icon;
		AccountManager.connect(m_context, account, new AccountManager.Listener() {
			@Override
			public void onSuccess(final Account account) {
				closeDialog();
				setDefaultEmail(account.email);
				m_activity.showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable() {
					@Override
					public void run() {
						m_listener.onConnect(account, false);
					}
				});
				Stats.onConnectAccount(account);
				// Passes create=false, so privacy is raised only if the terms were recorded as
				// accepted earlier on this device.
				updatePrivacy(account, false);
			}

			@Override
			public void onFailure(AccountException e) {
				// Status 1 leads to creation: "MR" asks first, while other providers go straight
				// to the create form. Status 6 offers a password reset and 7 a retry.
				switch (e.getStatus()) {
					case 1:
						if (provider.equals("MR"))
							askCreateAccount(provider, id, firstName, lastName, email, password, icon);
						else
							showCreateAccount(provider, id, firstName, lastName, email, password, icon);
						break;

					case 6:
						askRetryAccount(provider, id, firstName, lastName, email, password, icon);
						break;

					case 7:
						askRefreshAccount(provider, id, firstName, lastName, email, password, icon);
						break;

					default:
						onError(e);
				}
			}
		});
	}

	/**
	 * An account with privacy 0 is set to 1 and pushed to the server with no listener, but only
	 * once the terms are recorded as accepted; other privacy values are left unchanged.
	 */
	private void updatePrivacy(Account account, boolean create) {
		if (create)
			AccountManager.setCguValidated(m_context, true);
		if (account.privacy == 0 && AccountManager.isCguValidated(m_context)) {
			account.privacy = 1;
			AccountManager.update(m_context, account, null);
		}
	}

	private void resetPassword(final String email) {
		// The reset request runs only after the user confirms, and SimpleAsyncTask keeps the API
		// call off the UI thread.
		m_activity.showConfirmationMessage(getString(R.string.account_forgot_title), getString(R.string.account_forgot, email), new Runnable() {
			@Override
			public void run() {
				new SimpleAsyncTask() {
					@Override
					protected void doInBackground() throws Exception {
						API.resetPassword(m_context, email);
					}
				}.execute();
			}
		});
	}

	/**
	 * Fills the edit view from the stored account, using the same locale and provider rules as the
	 * create form. The row handlers let each checkbox toggle from its label.
	 */
	public void setup(View view) {
		Account account = AccountManager.getAccount(m_context);
		if (!isChinese()) {
			setText(view, R.id.firstname, account.firstName);
			setText(view, R.id.lastname, account.lastName);
		} else {
			setText(view, R.id.firstname, account.name());
			hide(view, R.id.lastname);
		}
		setText(view, R.id.description, account.description);
		setText(view, R.id.email, account.email);
		setText(view, R.id.password, account.password);
		if (!account.provider.equals("MR")) {
			hide(view, R.id.password);
			TextView email = (TextView) view.findViewById(R.id.email);
			email.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		TextView digest = (TextView) view.findViewById(R.id.digest_label);
		// Every %s in the label is replaced by the app name, not just the first.
		digest.setText(TextUtils.replaceAll(digest.getText(), "%s", getAppName()));
		CheckedTextView digest_check = (CheckedTextView) view.findViewById(R.id.digest_check);
		digest_check.setChecked(account.digest);
		setCheckable(digest_check, true);
		TextView newsletter = (TextView) view.findViewById(R.id.newsletter_label);
		newsletter.setText(TextUtils.replaceAll(newsletter.getText(), "%s", getAppName()));
		CheckedTextView newsletter_check = (CheckedTextView) view.findViewById(R.id.newsletter_check);
		newsletter_check.setChecked(account.newsletter);
		setCheckable(newsletter_check, true);
		TextView privacy = (TextView) view.findViewById(R.id.privacy_label);
		privacy.setText(TextUtils.replaceAll(privacy.getText(), "%s", getAppName()));
		CheckedTextView privacy_check = (CheckedTextView) view.findViewById(R.id.privacy_check);
		privacy_check.setChecked(account.private_());
		setCheckable(privacy_check, true);
	}

	/**
	 * Edits a cloned copy so the stored account can be compared afterwards. If nothing changed,
	 * onUpdate(false) is reported without a server call; otherwise onUpdate(true) follows a
	 * successful update.
	 */
	public void update(View view) {
		final Account account_ = AccountManager.getAccount(m_context);
		try {
			final Account account = (Account) ParcelableUtils.clone(account_);
			if (!isChinese()) {
				account.firstName = validateFirstName(view, R.id.firstname);
				account.lastName = validateLastName(view, R.id.lastname);
			} else {
				String name = validateFirstName(view, R.id.firstname);
				String[] names = Account.split(name);
				account.firstName = names[0];
				account.lastName = names[1];
			}
			account.email = validateEmail(view, R.id.email);
			if (account.provider.equals("MR"))
				account.password = validatePassword(view, R.id.password);
			account.description = validateDescription(view, R.id.description);
			account.icon = account_.icon;
			CheckedTextView digest = (CheckedTextView) view.findViewById(R.id.digest_check);
			account.digest = digest.isChecked();
			CheckedTextView newsletter = (CheckedTextView) view.findViewById(R.id.newsletter_check);
			account.newsletter = newsletter.isChecked();
			CheckedTextView privacy = (CheckedTextView) view.findViewById(R.id.privacy_check);
			// The privacy box maps checked to 2 and unchecked to 1.
			account.privacy = privacy.isChecked() ? 2 : 1;
			if (account.equals(account_))
				m_listener.onUpdate(false);
			else
				AccountManager.update(m_context, account, new AccountManager.Listener() {
					@Override
					public void onSuccess(Account account) {
						m_listener.onUpdate(true);
					}

					@Override
					public void onFailure(AccountException e) {
						onError(e);
					}
				});
		} catch (Exception e) {
			onError(e);
		}
	}

	public void disconnect() {
		// The provider is signed out only when an account is stored, but the AccountManager
		// disconnect runs either way.
		final Account account = AccountManager.getAccount(m_context);
		if (account != null)
			m_manager.disconnect(account.provider);
		AccountManager.disconnect(m_context, new AccountManager.Listener() {
			@Override
			public void onSuccess(Account account) {
				m_listener.onDisconnect();
			}

			@Override
			public void onFailure(AccountException e) {
				onError(e);
			}
		});
	}

	private String getDefaultEmail(String email) {
		// Both methods use the "connect" preferences; the argument is returned only when no email
		// has been saved yet.
		return Preferences.getSharedPreferences(m_context, "connect").getString("email", email);
	}

	private void setDefaultEmail(String email) {
		Preferences.getSharedPreferences(m_context, "connect").edit().putString("email", email).apply();
	}

	@SuppressWarnings("deprecation")
	private int getColor(int id) {
		return m_context.getResources().getColor(id);
	}

	@SuppressWarnings("deprecation")
	private Drawable getDrawable(int id) {
		return m_context.getResources().getDrawable(id);
	}

	private String getString(int id) {
		return m_context.getString(id);
	}

	private String getString(int id, String param1) {
		return m_context.getString(id, param1);
	}

	private String getAppName() {
		return m_activity.getAppName();
	}

	private boolean isChinese() {
		return BaseActivity.isChinese();
	}

	/**
	 * True picks the simplified-Chinese check and false the traditional one.
	 */
	private boolean isChinese(boolean simplified) {
		return simplified ? BaseActivity.isSimplifiedChinese() : BaseActivity.isTraditionalChinese();
	}
}
