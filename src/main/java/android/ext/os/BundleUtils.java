/*
 * Formats a bundle's entries as {key=value, key=value}, using each value's string form.
 */
package android.ext.os;

import android.os.Bundle;

public final class BundleUtils {
	
	public static String toString(Bundle bundle) {
		StringBuffer buf = new StringBuffer("{");
		for(String key:bundle.keySet()) {
			Object value = bundle.get(key);
			// A length above one means an entry already follows the opening brace.
			if(buf.length()>1)
				buf.append(", ");
			buf.append(key+"="+value);
		}
		return buf.append("}").toString();
	}

}
