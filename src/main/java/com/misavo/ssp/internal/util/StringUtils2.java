/*
 * Small helpers for joining a set of strings and testing a string for emptiness or truthiness.
 */
package com.misavo.ssp.internal.util;

import java.util.Iterator;
import java.util.Set;

public class StringUtils2 {
    public static String join(Set<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        if (!s.isEmpty()) {
            Iterator<String> iter = s.iterator();
            while (iter.hasNext()) {
                // The delimiter is added only once output is nonempty. For example, {"a","b"} with
                // "," gives "a,b", but a leading "" makes the next element follow with no
                // delimiter.
                if (builder.length() != 0 ) builder.append(delimiter);
                builder.append(iter.next());
            }
        }
        return builder.toString();
    }

    public static boolean isTruthy(String str) {
        // Null, "" and "0" are falsy, while "false" counts as truthy.
        return str != null && str.length() > 0 && !"0".equals(str);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
}
