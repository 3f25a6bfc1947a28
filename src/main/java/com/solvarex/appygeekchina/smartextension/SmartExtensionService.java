/*
 * Runs the extension on the phone side, using the key that matches the extension_key in the
 * registration data. It stores whether registration succeeded in the default shared preferences
 * under "smartextension_register". When the watch reports "action_1", it looks up the notification
 * event by its id and opens that event's link in a new task. It does not ask to keep running while
 * the watch is connected.
 */
package com.solvarex.appygeekchina.smartextension;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.smartextension.NotificationUtil2;

public class SmartExtensionService extends ExtensionService
{
	/* 
	 * スマートエクステンションを実際に処理を行うクラスです。
  	 */

    public SmartExtensionService()
    {
        super("com.solvarex.appygeekchina.smartextension.key");
    }

    @Override
    public void onRegisterResult(boolean value)
    {
        /* 
         * エクステンションが正しく登録できたかどうかを受け取るメソッドです。
         * <Args> boolean value: エクステンションが正しく登録されたかのブーリアン値です。
         */
    	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	prefs.putBoolean("smartextension_register", value);
        // apply writes the preference in the background without blocking the service thread.
        prefs.apply();
    }
    
    @Override
    protected void onViewEvent(Intent intent)
    {
        /* 
         * スマートウォッチ上のユーザーのTapイベント等を受け取るメソッドのオーバーライドメソッドです。
         * <Args> Intent intent: 中にユーザーのActionを含むIntentです。
         */
    	String action = intent.getStringExtra("action");

        // Open in phone
    	if ("action_1".equals(action))
    	{
    		// If the intent has no id, -1 is used. The null check below covers the case where no
    		// event is found.
    		int eventId = intent.getIntExtra("event_id", -1);
    		NotificationUtil2.Event event = NotificationUtil2.getEvent(this, eventId);
    		if (event != null)
    			platformRequest(event.link);
    	}
    }
    
    private void platformRequest(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A service has no task of its own, so NEW_TASK is needed to start an activity from it.
		// CLEAR_TASK clears out the task that the viewer opens into.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

    @Override
    protected RegistrationInformation getRegistrationInformation()
    {
        /* 
         * このエクステンションの登録情報を提供するクラスのインスタンスを返します。
         * <Returns> 本エクステンションの「RegistrationInformation」を返します。
         */
        return new SmartExtensionRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected()
    {
        /* 
         * スマートウォッチと接続中に本サービスを継続して動作させるかを返すメソッドです。
         * <Returns> サービスを継続するかしないかのブーリアン値を返します。
         */
        return false;
    }
}
