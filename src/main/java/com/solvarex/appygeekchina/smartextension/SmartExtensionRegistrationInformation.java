/*
 * Supplies the registration data that the extension library's RegistrationInformation base class
 * asks for. Only the notification API is requested, at version 1, while the widget, control and
 * sensor versions are 0. getExtensionRegistrationConfiguration describes the extension itself:
 * package, configuration activity, names and icon URIs. getSourceRegistrationConfigurations
 * registers one notification source, "APPY". All of these values come from the context given to
 * the constructor.
 */
package com.solvarex.appygeekchina.smartextension;

import android.content.ContentValues;
import android.content.Context;

import com.solvarex.appygeekchina.R;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.ArrayList;

public class SmartExtensionRegistrationInformation extends RegistrationInformation
{
	/* 
	 * このエクステンションの登録情報を提供するクラスです。
  	 */
    
	private Context mContext;

    public SmartExtensionRegistrationInformation(Context context)
    {
        super();
        // The stored context is used by both configuration methods to look up strings, drawables,
        // colors and the package name, so it must be set before they are called.
        mContext = context;
    }

    @Override
    public int getRequiredNotificationApiVersion()
    {
        /* 
         * 必要な通知APIのバージョンを返すオーバーライドメソッドです。
         * <Returns> バージョン番号を返します。
         */
        return 1;
    }

    @Override
    public int getRequiredWidgetApiVersion()
    {
        /* 
         * 必要なウィジェットAPIのバージョンを返すオーバーライドメソッドです。
         * <Returns> バージョン番号を返します（0は未使用）。
         */
        return 0;
    }

    @Override
    public int getRequiredControlApiVersion()
    {
        /* 
         * 必要なコントロールAPIのバージョンを返すオーバーライドメソッドです。
         * <Returns> バージョン番号を返します（0は未使用）。
         */
        return 0;
    }

    @Override
    public int getRequiredSensorApiVersion()
    {
        /* 
         * 必要なセンサーAPIのバージョンを返すオーバーライドメソッドです。
         * <Returns> バージョン番号を返します（0は未使用）。
         */
        return 0;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration()
    {
        /* 
         * エクステンションの登録時に必要な情報を提供するメソッドです。
         * <Returns> content provider形式のエクステンション情報のコレクションを返します。
         */
    	String extensionKey = "com.solvarex.appygeekchina.smartextension.key";

        ContentValues values = new ContentValues();
        values.put("packageName", mContext.getPackageName());
        // The configuration activity is given by its fully qualified class name and not by a
        // resource reference.
        values.put("configurationActivity", SmartExtensionPreferenceActivity.class.getName()); 
        values.put("configurationText", mContext.getString(R.string.smartextension_title));
        values.put("name", mContext.getString(R.string.app_name));
        // This key is the same string that SmartExtensionService passes to its super constructor.
        values.put("extension_key", extensionKey);
        values.put("extensionIconUri", ExtensionUtils.getUriString(mContext, R.drawable.icon_small));
        values.put("extension48PxIconUri", ExtensionUtils.getUriString(mContext, R.drawable.icon_medium));
        values.put("iconLargeUri", ExtensionUtils.getUriString(mContext, R.drawable.icon));
        values.put("launchMode", 1);
        // Because the notification version is read from getRequiredNotificationApiVersion, the
        // registered value and the one the method returns stay the same.
        values.put("notificationApiVersion", getRequiredNotificationApiVersion());

        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations()
    {
        /* 
         * このエクステンションのソースの登録情報を提供するメソッドです。
         * <Returns> content provider形式のソース情報のコレクションを返します。
         */
        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        // The list holds exactly one source, and its id "APPY" is stored as extension_specific_id.
        list.add(getSourceRegistrationConfiguration("APPY"));
        return list.toArray(new ContentValues[list.size()]);
    }

    private ContentValues getSourceRegistrationConfiguration(String sourceId)
    {
        /* 
         * ソースの登録時に必要な情報を提供するメソッドです。
         * <Args> 
         * String sourceId: ソースIDを含む文字列
         * <Returns> content provider形式のソース情報のコレクションを返します。
         */
        ContentValues values = new ContentValues();
        values.put("extension_specific_id", sourceId);
        values.put("enabled", true);
        values.put("name", mContext.getString(R.string.app_name));
        values.put("packageName", mContext.getPackageName());
        values.put("iconUri1", ExtensionUtils.getUriString(mContext, R.drawable.notif_icon_medium));
        values.put("iconUri2", ExtensionUtils.getUriString(mContext, R.drawable.notif_icon_small));
        // getColor turns the color resource into a packed int, and that int is what gets stored.
        values.put("color", mContext.getResources().getColor(R.color.notif_background));
        // The time is read on each call, so every registration carries the current clock time in
        // milliseconds.
        values.put("updateTime", System.currentTimeMillis());
        values.put("textToSpeech", mContext.getString(R.string.notif_text_to_speech));
        values.put("supportsRefresh", false);
        // The label and icon for "action_1" go together, and SmartExtensionService.onViewEvent
        // responds to that same action name.
        values.put("action_1", mContext.getString(R.string.action_view_in_phone));
        values.put("action_icon_1", ExtensionUtils.getUriString(mContext, R.drawable.action_view_in_phone));
        return values;
    }
}
