/*
 * Shows one of eight tutorial overlays chosen by an index passed in as instance state, scaled to
 * the tutorial font size. Some types adjust their text or images after inflation, and a tap closes
 * the overlay. Unless the test flag is set, closing also opens the catalog or cloud screen, or
 * confirms the terms and updates privacy for the social type. The social type can only be closed
 * through its own close button.
 */
package com.solvarex.appygeekchina;

import android.ext.text.TextUtils;
import android.ext.view.ViewUtils;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;

public class TutorialActivity extends BaseActivity {

	private int m_type;
	private boolean m_test;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] instanceState) {
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setWindowDimAmount(0.8f);

		// Indexed by m_type, so the order here fixes the type numbers used in the switch
		// statements below; the second and seventh entries depend on the tablet and orientation
		// checks.
		final int[] LAYOUTS = {
			R.layout.tuto_home_menu,
			isTablet() ? (isLandscape() ? R.layout.tuto_home_edit_tablet_land : R.layout.tuto_home_edit_tablet)
				: (isLandscape() ? R.layout.tuto_home_edit_land : R.layout.tuto_home_edit),
			R.layout.tuto_home_catalog,
			R.layout.tuto_list_cloud,
			R.layout.tuto_list_favorite,
			R.layout.tuto_list_trained,
			isTablet() ? R.layout.tuto_news_swipe_tablet : R.layout.tuto_news_swipe,
			R.layout.tuto_social_changes,
		};
		m_type = (Integer) instanceState[0];
		// A second instance-state value equal to "test" makes closing skip the follow-up actions
		// in onClick.
		m_test = (instanceState.length > 1 && "test".equals(instanceState[1]));

		// An index outside the table throws from LAYOUTS[m_type] and is caught here, so the
		// activity finishes instead of showing a blank overlay.
		try{
			setContentView(LAYOUTS[m_type]);
		}catch(Throwable e){
			finish();
			return;
		}

		switch(m_type){
			case 3: // CLOUD
				TextView message = (TextView) findViewById(R.id.message1);
				message.setText(TextUtils.replaceAll(message.getText(), "(TM)", "\u2122"));
				break;
			case 5: // TRAINER
				for(int i = 0; i < 4; i++){
					ImageView interest = (ImageView) findViewById(R.id.interest0 + i);
					// Sets the four interest images to levels 2500, 5000, 7500 and 10000.
					interest.setImageLevel((10000 * (i + 1)) / 4);
				}
				break;
			case 7: // SOCIAL
				ImageView image = (ImageView) findViewById(R.id.image);
				image.setVisibility(isTablet() || !isLandscape() ? View.VISIBLE : View.GONE);
				TextView cgu = (TextView) findViewById(R.id.cgu);
				// Puts the close button's label into the terms text, then turns its underlined
				// part into a link to the "cgu" URL; LinkMovementMethod makes that link clickable.
				cgu.setText(TextUtils.replace(cgu.getText(), "%s", ((TextView) findViewById(R.id.close)).getText()));
				cgu.setText(TextUtils.replace(cgu.getText(), UnderlineSpan.class, new URLSpan(API.getUrl("cgu"))));
				cgu.setMovementMethod(LinkMovementMethod.getInstance());
				break;
		}
		ViewUtils.scale(findViewById(R.id.tutorial), computeScale(this));

		// The social overlay is dismissed only by its close button; every other type closes on a
		// tap anywhere in the content.
		if(m_type != 7){
			findViewById(android.R.id.content).setOnClickListener(this);
		}else{
			findViewById(R.id.close).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume(boolean firstResume){
		super.onResume(firstResume);
		Stats.onOpenDialog("tutorial", true);
	}

	@Override
	public boolean isDialog(){
		return false;
	}

	/**
	 * Ratio of the tuto_font_size dimension in pixels to dip(18); e.g. 36 px against a dip(18) of
	 * 24 gives a scale of 1.5.
	 */
	public static float computeScale(BaseActivity context){
		float textSize = context.getResources().getDimensionPixelSize(R.dimen.tuto_font_size);
		return textSize / context.dip(18);
	}

	@Override
	protected boolean onClick(int id){
		boolean handled = true;

		switch(id){
			case android.R.id.content:
			case R.id.close:
				if(!m_test){
					switch(m_type){
						case 2: // CATALOG
							startActivity(CatalogActivity.class);
							break;
						case 3: // CLOUD
							// The cloud screen receives the Tag passed in the "arg1" extra.
							startActivity(CloudActivity.class, (Tag) getIntent().getExtras().get("arg1"));
							break;
						case 7: // SOCIAL
							updateAccount();
							break;
					}
				}
				finish();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void updateAccount(){
		AccountManager.setCguValidated(this, true);

		Account account = AccountManager.getAccount(this);
		// Privacy is raised to 1 only for an existing account still at 0; other values are left as
		// they are.
		if(account != null && account.privacy == 0){
			account.privacy = 1;
			AccountManager.update(this, account, null);
		}
	}

	@Override
	public void onBackPressed(){
		// Back is ignored for the social type, so the close button is its only way out.
		if(m_type != 7){
			finish();
		}
	}

}
