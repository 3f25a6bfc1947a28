/*
 * Shows subscription status and lets the user subscribe or go to manage an existing subscription.
 * The button's action and label follow isSubscribed, which checks four product ids through the
 * billing client. A purchase sets m_subscribing until the billing callback clears it, which keeps
 * onResume from logging a settings visit when the user returns from the purchase flow. Status text
 * is refreshed after every purchase result.
 */
package com.solvarex.appygeekchina;

import android.ext.text.TextUtils;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.appygeekchina.billing.BillingListener;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;

import java.text.SimpleDateFormat;

public class SubscriptionActivity extends BaseActivity {

	private boolean m_subscribing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] instanceState) {
		setTitle(getString(R.string.subscription_title, getAppName()));

		if(!isDialog() && isNightMode()){
			setTheme(R.style.Theme_Black);
		}
		setContentView(R.layout.subscription);

		if(!isBillingSupported(this)){
			showErrorMessage(getString(R.string.subscription_not_supported), true);
		}

		updateStatus();
		
		// The FAQ shows a yearly period unless the user is premium through a product other than
		// the two "2" products, e.g. premium via "subscription" gives the monthly text.
		boolean yearly = !isPremium() || isPurchased("subscription2") || isPurchased("promo2");
		String period = getString(yearly ? R.string.subscription_year : R.string.subscription_month);

		TextView faq = (TextView) findViewById(R.id.faq);
		// Replaces "%s" with the app name and "@s" with the chosen period in the FAQ text.
		faq.setText(TextUtils.replaceAll(TextUtils.replaceAll(faq.getText(), "%s", getAppName()), "@s", period));
	}

	@Override
	protected void onResume(boolean firstResume){
		super.onResume(firstResume);

		if(!isSubscribing()){
			Stats.onOpenSettings("subscription");
		}
	}

	private void updateStatus(){
		TextView status = (TextView) findViewById(R.id.status);
		status.setText(getSubscriptionStatus(this));
		
		Button subscribe = (Button) findViewById(R.id.subscribe);
		subscribe.setText(getString(!isSubscribed() ? R.string.subscribe : R.string.unsubscribe));
		subscribe.setOnClickListener(this);
	}
	
	private boolean isPromotion(){
		boolean promotion = false;
		
		try{
			String promo = API.getString("promo");
			// The promo end is a "yyyy-MM-dd" date from the API; a missing or malformed value
			// makes the parse throw, and the catch leaves promotion false.
			long end = new SimpleDateFormat("yyyy-MM-dd").parse(promo).getTime();
			if(API.currentTimeMillis() < end){
				promotion = true;
			}
		}catch(Exception e){
			// Empty
		}
		return promotion;
	}

	private void subscribe(){
		// During a promotion "promo2" is bought, otherwise "subscription2".
		final String productId = isPromotion() ? "promo2" : "subscription2";

		getBillingClient(this).purchase(this, productId, true, new BillingListener(){
	
			@Override
			public void onSuccess(){
				showInformationMessage(getString(R.string.subscription_success), getSubscriptionStatus(SubscriptionActivity.this), null);
				Stats.onSubscribe(productId, "subscription", "OK");
				onFinish();
			}
	
			@Override
			public void onFailure(String message){
				Stats.onSubscribe(productId, "subscription", message);
				onFinish();
			}

			private void onFinish(){
				// The flag reset is posted instead of set directly, so it takes effect only after
				// the code now running has finished.
				post(new Runnable(){
	
					@Override
					public void run(){
						m_subscribing = false;
					}
	
				});
				updateStatus();
			}
	
		});
		// Set after purchase() returns, so onResume sees it while the purchase flow is in
		// progress.
		m_subscribing = true;
	}

	private void unsubscribe(){
		openDetails(this);
	}
	
	private boolean isSubscribing(){
		return m_subscribing;
	}
	
	private boolean isPurchased(String productId){
		return getBillingClient(this).isPurchased(productId);
	}
	
	private boolean isSubscribed(){
		return isPurchased("subscription") || isPurchased("subscription2") || isPurchased("promo") || isPurchased("promo2");
	}

	@Override
	protected boolean onClick(int id){
		boolean handled = true;

		switch(id){
			case R.id.subscribe:
				if(!isSubscribed()){
					subscribe();
				}else{
					unsubscribe();
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

}
