/*
 * Stores a multi-choice selection in a ListPreference's single string value, as a comma-joined
 * list of entry values. When the dialog is built, the stored string is split and matched against
 * the entry values to fill a checked-state array. The checkbox listener then edits that array in
 * place. On a positive close the checked values are joined back and saved. Each single toggle is
 * first offered to the per-item listener set here, while the joined string goes through the
 * inherited change check before it is saved.
 */
package android.ext.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiSelectListPreference extends ListPreference
{
	/**
	 * Checked state per entry, parallel to the entry values array; it is rebuilt each time the
	 * dialog is prepared and read when the dialog closes.
	 */
	private boolean[] m_indexes;
	private OnPreferenceChangeListener m_listener;

	
	public MultiSelectListPreference(Context context)
	{
		this(context, null);
	}
	
	public MultiSelectListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Marks index i when entryValues[i] equals any stored value; with null or empty values every
	 * entry stays unchecked.
	 */
	private void prepareIndexes(CharSequence[] entryValues, String[] values)
	{
		m_indexes = new boolean[entryValues.length];

		if ((values != null) && (values.length != 0))
			for (int i=0; i < entryValues.length; i++)
			{
				CharSequence entryValue = entryValues[i];
				
				for (int j=0; j < values.length; j++)
				{
					String value = values[j];
					
					if (entryValue.equals(value))
						m_indexes[i] = true;
				}
			}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if ((entries == null) || (entryValues == null) || (entries.length != entryValues.length))
			throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array which are both the same length");

		builder.setTitle(getTitle());

		// Must run before setMultiChoiceItems, which takes this same array as its initial checked
		// states.
		prepareIndexes(entryValues, getValues());
		
	    builder.setMultiChoiceItems(entries, m_indexes, new DialogInterface.OnMultiChoiceClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	    	{
				// A veto leaves the array unchanged, so the value saved on close does not include
				// that toggle.
				if (callChangeListener(which, isChecked))
					m_indexes[which] = isChecked;
	    	}
	    });

	}

	@Override
    protected void onDialogClosed(boolean positiveResult)
    {
   		if (positiveResult)
   		{
   			CharSequence[] entries = getEntries();
			CharSequence[] entryValues = getEntryValues();
			
   			String value = concat(entryValues, m_indexes);
   			
   			// This one-argument call reaches the inherited change check, not the per-index
   			// overload below.
   			if (callChangeListener(value))
   				setValue(value);
   		}
    }
	
	public String[] getValues()
	{
		CharSequence value = getValue();
		
		return ((value == null) || (value.length() == 0)) ? null : split((String) value);
	}

	/**
	 * Example: values {"a","b","c"} with {true,false,true} give "a,c"; a null indexes array joins
	 * every value.
	 */
	private static String concat(CharSequence[] entryValues, boolean[] indexes)
	{
		StringBuffer buf = new StringBuffer();
		
		for (int i=0; i < entryValues.length; i++)
			if ((indexes == null) || indexes[i])
			{
				if (buf.length() > 0)
					buf.append(',');
				buf.append(entryValues[i]);
			}
		
		return buf.toString();
	}

	private static String[] split(String values)
	{
		// An empty string gives an empty array rather than one empty element.
		return (values.length() == 0) ? new String[0] : values.split(",");
	}
	
	
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener)
	{
		m_listener = listener;
	}

	/**
	 * With no listener set, every toggle is accepted.
	 */
	private boolean callChangeListener(int index, Object newValue)
	{
		return (m_listener != null) ? m_listener.onPreferenceChange(this, index, newValue) : true;
	}

    public interface OnPreferenceChangeListener
    {
        boolean onPreferenceChange(MultiSelectListPreference preference, int index, Object newValue);
    }

}
