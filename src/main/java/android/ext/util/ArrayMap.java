package android.ext.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map that keeps its entries in insertion order, with access by index.
 */
public class ArrayMap<K, V> {

	private final ArrayList<K> m_keys = new ArrayList<K>();
	private final ArrayList<V> m_values = new ArrayList<V>();

	public int size() {
		return m_keys.size();
	}

	public V get(K key) {
		int index = m_keys.indexOf(key);
		return index != -1 ? m_values.get(index) : null;
	}

	/** Replaces the value of an existing key in place, or appends a new entry. */
	public V put(K key, V value) {
		int index = m_keys.indexOf(key);
		if (index != -1)
			return m_values.set(index, value);
		m_keys.add(key);
		m_values.add(value);
		return null;
	}

	/** Inserts the entry at the given position (an existing entry of that key is moved). */
	public void add(int index, K key, V value) {
		remove(key);
		m_keys.add(index, key);
		m_values.add(index, value);
	}

	public V remove(K key) {
		int index = m_keys.indexOf(key);
		if (index == -1)
			return null;
		m_keys.remove(index);
		return m_values.remove(index);
	}

	public void clear() {
		m_keys.clear();
		m_values.clear();
	}

	public K keyAt(int index) {
		return m_keys.get(index);
	}

	public V valueAt(int index) {
		return m_values.get(index);
	}

	public List<K> keys() {
		return Collections.unmodifiableList(m_keys);
	}

	public List<V> values() {
		return Collections.unmodifiableList(m_values);
	}

}
