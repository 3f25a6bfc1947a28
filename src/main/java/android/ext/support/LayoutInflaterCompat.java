/*
 * Returns the context's layout inflater, with a factory that tries to build the AppCompat version
 * of each inflated tag.
 */
package android.ext.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;

public final class LayoutInflaterCompat
{
	private static final LayoutInflater.Factory FACTORY = new LayoutInflater.Factory()
	{
		public View onCreateView(String name, Context context, AttributeSet attrs)
		{
			View view = null;
			
			try
			{
				// For a tag such as "Button" this looks up
				// android.support.v7.widget.AppCompatButton; a fully qualified tag name yields no
				// such class.
				Class<?> clazz = Class.forName("android.support.v7.widget.AppCompat" + name);
				Constructor<?> constructor = clazz.getConstructor(Context.class, AttributeSet.class);
				view = (View) constructor.newInstance(context, attrs);
			}
			catch (Exception e) {}
			
			// Any failure leaves null, so the inflater creates the view the usual way.
			return view;
		}
		
	};
	

	public static LayoutInflater from(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// A factory can be set only once per inflater, so an existing one is kept and the
		// AppCompat lookup is skipped.
		if (inflater.getFactory() == null)
			inflater.setFactory(FACTORY);

		return inflater;
	}
	
}
