/*
 * Wraps the system alarm service and picks the scheduling call by API level. Below KitKat the
 * plain set and setRepeating calls are used. From KitKat on, one-shot alarms go through setExact
 * and repeating ones through setInexactRepeating.
 */
package android.ext.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.ext.util.Config;
import android.os.Build;

public class AlarmManagerCompat
{
	private AlarmManager m_manager;
	

	private AlarmManagerCompat(Context context)
	{
		m_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	
	/**
	 * Each call fetches the service again and returns a new wrapper.
	 */
	public static AlarmManagerCompat from(Context context)
	{
		return new AlarmManagerCompat(context);
	}
	
	
	public void setExact(int type, long triggerAtMillis, PendingIntent operation)
	{
		if (Config.API_LEVEL < Build.VERSION_CODES.KITKAT)
			m_manager.set(type, triggerAtMillis, operation);
		else
			m_manager.setExact(type, triggerAtMillis, operation);
	}
	
	public void setExactRepeating(int type, long triggerAtMillis, long intervalMillis, PendingIntent operation)
	{
		// From KitKat on, the repeating alarm uses the inexact call, so the system may shift when
		// it fires.
		if (Config.API_LEVEL < Build.VERSION_CODES.KITKAT)
			m_manager.setRepeating(type, triggerAtMillis, intervalMillis, operation);
		else
			m_manager.setInexactRepeating(type, triggerAtMillis, intervalMillis, operation);
	}
	
	public void cancel(PendingIntent alarmIntent)
	{
		m_manager.cancel(alarmIntent);
	}
	
}
