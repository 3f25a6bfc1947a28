package android.ext.util;

/**
 * Map of directly-accessible Weak References.
 */
public class WeakArrayMap<K, V>
{
}
