/*
 * Opens a Facebook "feed" dialog prefilled from the extras of the launching intent. The client is
 * built from API.getString("facebook"). Completing the dialog shows a toast and closes the screen,
 * cancelling closes it, and an error is logged and shown.
 */
package com.solvarex.appygeekchina.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;

import com.facebook.android.helpers.FbClient;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

public class FacebookActivity extends Activity
{
	/* 
	 * 次の処理を行うアクティビティです：
	 * ・フェースブックで投稿するための画面（FbClientクラスを使用）を表示するアクティビティです。
	 */
	 
	private FbClient m_client;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params)
	{
		/*
		 * アクティビティビューの作成等、各種イニシャライズを行うメソッドです。
         * <Args> 
         * Bundle savedInstanceState: 前画面からの取得値を持つバンドルです。
		 * Object[] params: バンドルから受け取ったインテント等の取得値です。
		 */
		m_client = new FbClient(API.getString("facebook"));
		// stream_publish reads the bundle directly, so the launching intent must carry extras.
		stream_publish(getIntent().getExtras());
	}

	/*
	 * Methode : stream_publish
	 * 
	 * <デフォルトパラメータ>
	 * ・name と description：　投稿する記事上部のタイトルと概要
	 * ・link　：　投稿の記事のリンクです。
	 * ・caption ：　キャプションです。
	 * ・picture ：　画像です。
	 * 
	 * 
	 */
	private void stream_publish(Bundle data)
	{
		/*
		 * FbClientで使用できるパラメータを配置するメソッドです。
		 * <Args> 
		 * Bundle data: 前画面から受け取ったデータのバンドルです。
		 * <Return> なし
		 */
		// Setup parameters
		Bundle params = new Bundle();
		// The share intent's subject becomes the post name and its text becomes the link. The
		// other fields come from custom "social.intent.extra" keys and are null when they are
		// absent.
		params.putString("name", data.getString(Intent.EXTRA_SUBJECT));
		params.putString("link", data.getString(Intent.EXTRA_TEXT));
		params.putString("caption", data.getString("social.intent.extra.CAPTION"));
		params.putString("description", data.getString("social.intent.extra.DESCRIPTION"));
		params.putString("picture", data.getString("social.intent.extra.MEDIA"));

		// Execute facebook request
		m_client.dialog(this, "feed", params, null, new FbClient.DialogListener(){
			@Override
			public void onComplete(Bundle values)
			{
				makeToast(getString(R.string.fb_published));
				finish();
			}

			@Override
			public void onError(Throwable error)
			{
				Log.e(error);
				showErrorMessage(error.getMessage(), true);
			}

			@Override
			public void onCancel()
			{
				finish();
			}
		});		
	}
}
