/*
 * Maps each key to a list of values, creating the list on first put and never removing keys. The
 * package-private newMap and newList factories let subclasses choose the containers; newMap runs
 * from the field initializer during construction, so an override must not use its own subclass's
 * fields.
 */
package android.ext.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-map.
 */
public class MultiMap<K, V>
{
    private Map<K, List<V>> map = newMap();

    Map newMap()
    {
        return new HashMap();
    }

    List newList()
    {
        return new ArrayList();
    }

    public void put(K key, V value)
    {
        getValues(key).add(value);
    }

    public List<V> values()
    {
        // Builds a new flat copy in map iteration order, so changing it leaves the map untouched.
        List<V> tmp = new ArrayList<V>();

        for (List<V> values : map.values())
            tmp.addAll(values);

        return tmp;
    }

    public List<Map.Entry<K, V>> entries()
    {
        List<Map.Entry<K, V>> tmp = new ArrayList<Map.Entry<K, V>>();

        for (Map.Entry<K, List<V>> entry : map.entrySet())
            for (V value : entry.getValue())
                tmp.add(new AbstractMap.SimpleEntry(entry.getKey(), value));

        return tmp;
    }

    private List<V> getValues(K key)
    {
        List<V> values = map.get(key);

        if (values == null)
        {
            values = newList();
            map.put(key, values);
        }

        return values;
    }
}
