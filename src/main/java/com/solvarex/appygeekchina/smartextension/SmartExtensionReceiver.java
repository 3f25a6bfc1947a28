/*
 * Forwards each broadcast it receives to SmartExtensionService by retargeting the same Intent, so
 * the action and extras reach the service unchanged.
 */
package com.solvarex.appygeekchina.smartextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartExtensionReceiver extends BroadcastReceiver
{
	/* 
	 * Intentを受け取り、スマートエクステンションサービスを起動するブロードキャストレシーバーです。
  	 * 
  	 */
            
    @Override
    public void onReceive(Context context, Intent intent)
    {   	 
        /* 
         * スマートエクステンションサービスを起動するオーバーライドメソッドです。
         * <Args> 
         * Context context: アプリケーションのコンテクスト
         * Intent intent: サービスに渡すIntentです。
     	 */
     	
    	intent.setClass(context, SmartExtensionService.class);
    	context.startService(intent);
    }
}
