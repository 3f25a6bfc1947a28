/*
 * Edits a time of day in a TimePicker dialog and persists it as a 24-hour "H:MM" string. When the
 * dialog view is created, the stored text is parsed back into the picker. getValue converts the
 * text to a 12-hour form with an AM/PM suffix when the device is not set to 24-hour time. setValue
 * both caches and persists the value, and it also applies the initial value taken from the
 * persisted string or the XML default.
 */
package android.ext.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TimePicker;

import com.solvarex.appygeekchina.R;

public class TimePreference extends DialogPreference
{
	private TimePicker m_picker;
	/**
	 * Kept in 24-hour "H:MM" form, such as "7:05" or "19:30", whatever the display format.
	 */
	private String m_value;

	
	public TimePreference(Context context)
	{
		this(context, null);
	}
	
	public TimePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView()
	{
		Context context = getContext();
		Context themedContext = new ContextThemeWrapper(context, R.style.Theme);

		// A new picker is made for each dialog, and onDialogClosed reads the most recent one.
		m_picker = new TimePicker(themedContext);
		m_picker.setIs24HourView(DateFormat.is24HourFormat(themedContext));

		if (m_value != null)
		{
			m_picker.setCurrentHour(parseHour(m_value));
			m_picker.setCurrentMinute(parseMinutes(m_value));
		}
		
		return m_picker;
	}

	@Override
    protected void onDialogClosed(boolean positiveResult)
    {
   		if (positiveResult)
   		{
   			int hour = m_picker.getCurrentHour();
   			int minutes = m_picker.getCurrentMinute();
   			String time = format24(hour, minutes);
   			
   			if (callChangeListener(time))
   				setValue(time);
   		}
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index)
    {
        return typedArray.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
    	// The persisted default here is null, so with nothing stored the value stays null and the
    	// picker keeps its own starting time.
    	setValue(restoreValue ? getPersistedString((String) null) : (String) defaultValue);
    }

    
	public void setValue(String value)
	{
		m_value = value;
		persistString(m_value);
	}

	public String getValue()
	{
		String value = m_value;

		if ((value != null) && !DateFormat.is24HourFormat(getContext()))
			value = formatAMPM(parseHour(value), parseMinutes(value));
		
		return value;
	}
	
	
	/**
	 * Expects "H:MM"; text without a colon, or with non-digits before it, makes parsing throw.
	 */
	private static int parseHour(String time)
	{
		return Integer.parseInt(time.split(":")[0]);
	}
	
	private static int parseMinutes(String time)
	{
		return Integer.parseInt(time.split(":")[1]);
	}
	
	private static String format24(int hour, int minutes)
	{
		return String.format("%d:%02d", hour, minutes);
	}
	
	private static String formatAMPM(int hour, int minutes)
	{
		// Example: hour 14 with 5 minutes gives "2:05PM"; hour 0 becomes 12 with "AM"; hour 12
		// stays 12 with "PM".
		String suffix = (hour >= 12) ? "PM" : "AM";
		if (hour > 12)
			hour -= 12;
		hour = hour == 0 ? hour + 12 : hour;
		
		return format24(hour, minutes) + suffix;
	}
	
}
