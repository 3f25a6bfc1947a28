/*
 * Keeps keys in a TreeMap, so iteration follows their natural order.
 */
package android.ext.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sorted Multi-map.
 */
public class SortedMultiMap<K, V> extends MultiMap<K, V>
{
    @Override
    Map newMap()
    {
        return new TreeMap();
    }
}
