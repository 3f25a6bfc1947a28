/*
 * Checks and requests runtime permissions, with one request pending at a time. requestPermissions
 * reports at once when every permission is already held or the platform is older than Marshmallow.
 * Otherwise it stores the callback in a static field and asks the activity. The activity must
 * forward its result to onRequestPermissionsResult, which reports the combined outcome and clears
 * the field so the next request can go ahead.
 */
package android.ext.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.util.ArrayUtils;
import android.ext.util.Config;
import android.ext.util.Log;
import android.os.Build;

public final class PermissionChecker
{
	/**
	 * Callback for the pending request; non-null means a system request is outstanding.
	 */
	private static OnRequestPermissionsResultListener m_listener;
	
	
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.getPackageManager().checkPermission(permission, context.getPackageName());
	}
	
	/**
	 * Reports GRANTED only if every permission is granted and stops at the first denial; an empty
	 * array counts as granted.
	 */
	public static int checkSelfPermissions(Context context, String[] permissions)
	{
		int result = PackageManager.PERMISSION_GRANTED;
		
		for (String permission : permissions)
			if (checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			{
				result = PackageManager.PERMISSION_DENIED;
				break;
			}
		
		return result;
	}
	

	public static void requestPermission(Activity activity, final String permission, final OnRequestPermissionResultListener listener)
	{
		requestPermissions(activity, new String[]{permission}, new OnRequestPermissionsResultListener()
		{
			public void onRequestPermissionsResult(String[] permissions, int result)
			{
				if (listener != null)
					listener.onRequestPermissionResult(permission, result);
			}
		});
	}
	
	public static void requestPermissions(Activity activity, String[] permissions, OnRequestPermissionsResultListener listener)
	{
		int result = checkSelfPermissions(activity, permissions);
		
		// Below Marshmallow permissions are fixed at install time, so the check result is reported
		// directly.
		if ((result != PackageManager.PERMISSION_GRANTED) && (Config.API_LEVEL >= Build.VERSION_CODES.M))
		{
			Log.d("Requesting permissions " + ArrayUtils.toString(permissions, ", "));
			
			for (String permission : permissions)
				if (activity.shouldShowRequestPermissionRationale(permission))
				{
				}
			
			// A second request made while one is pending is not queued; its caller gets -2 right
			// away.
			if (m_listener != null)
			{
				Log.w("Permissions request already displayed");
				// -2: request interrupted
				if (listener != null)
					listener.onRequestPermissionsResult(permissions, -2);
			}
			else
			{
				m_listener = listener;
				// 6789 is the request code that onRequestPermissionsResult matches.
				activity.requestPermissions(permissions, 6789);
			}
		}
		else if (listener != null)
			listener.onRequestPermissionsResult(permissions, result);
	}
	
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		// Results with other request codes are ignored, and any pending callback stays in place.
		if (requestCode == 6789)
		{
			if (permissions.length == 0)
				Log.w("Permissions request canceled");
			if (m_listener != null)
				m_listener.onRequestPermissionsResult(permissions, getResult(results));
			// Cleared even when no callback is set, so later requests are not rejected as already
			// displayed.
			m_listener = null;
		}
	}
	
	/**
	 * Combines the per-permission results: any denial gives DENIED, all grants give GRANTED, and
	 * an empty array gives -2.
	 */
	private static int getResult(int[] results)
	{
		int result = PackageManager.PERMISSION_GRANTED;
		
		if (results.length != 0)
		{
			for (int res : results)
				if (res != PackageManager.PERMISSION_GRANTED)
				{
					result = PackageManager.PERMISSION_DENIED;
					break;
				}
		}
		else
			// no results: request interrupted
			result = -2;
		
		return result;
	}
	
	
	public interface OnRequestPermissionsResultListener
	{
		void onRequestPermissionsResult(String[] permissions, int result);
	}
	
	public interface OnRequestPermissionResultListener
	{
		void onRequestPermissionResult(String permission, int result);
	}
	
}
