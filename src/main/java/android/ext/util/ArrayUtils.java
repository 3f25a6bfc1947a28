package android.ext.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public final class ArrayUtils
{
    /**
     * Returns the first matching index or -1. Null elements match only a null object, so a null
     * entry never has equals called on it.
     */
    public static int indexOf(Object[] array, Object object)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] != null ? array[i].equals(object) : object == null)
                return i;
        }

        return -1;
    }

    /**
     * Builds the new array from the runtime component type, so a String[] input gives back a
     * String[] and not an Object[].
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] new_Object(T[] array, int size)
    {
        return (T[])Array.newInstance(array.getClass().getComponentType(), size);
    }

    /**
     * Keeps the array free of duplicates. If the object is already present, the same instance is
     * returned with no copy made.
     */
    public static <T> T[] add(T[] array, T object)
    {
        // If it doesn't exist, create an Object of the array type
        // with a length that is one bigger than before, and copy
        // all elements in the original array over for the new outputs

        if (ArrayUtils.indexOf(array, object) == -1)
            array = ArrayUtils.append(array, object);

        return array;
    }

    public static <T> T[] append(T[] array, T object)
    {
        // Stores an object that is not an instance of the runtime component type throw
        // ArrayStoreException.
        T[] tmp = new_Object(array, array.length + 1);
        System.arraycopy(array, 0, tmp, 0, array.length);
        tmp[array.length] = object;
        return tmp;
    }

    /**
     * Only the first equal element is removed. If there is no match, the same instance is
     * returned.
     */
    public static <T> T[] remove(T[] array, T object)
    {
        // Remove the object from the array
        // by creating a new Object in the same array type
        // and copying all elements over
        int index = ArrayUtils.indexOf(array, object);

        if (index != -1)
            array = ArrayUtils.removeAt(array, index);

        return array;
    }

    /**
     * The index must be in [0, length). For length 4 and index 1, one element is copied before the
     * gap and 4-1-1=2 after it.
     */
    public static <T> T[] removeAt(T[] array, int index)
    {
        T[] tmp = new_Object(array, array.length - 1);
        System.arraycopy(array, 0, tmp, 0, index);
        System.arraycopy(array, index + 1, tmp, index, array.length - 1 - index);
        return tmp;
    }

    public static String toString(Object[] array, String sep)
    {
        StringBuffer buf = new StringBuffer();

        for (Object object : array)
        {
            // A separator is added only once the buffer is non-empty, so leading empty strings get
            // no separator. Null elements print as "null".
            if (buf.length() > 0)
                buf.append(sep);

            buf.append(object);
        }

        return buf.toString();
    }
}
