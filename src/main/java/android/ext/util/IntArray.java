/*
 * Treats int arrays as small value sets or lists. Each change returns a new array and leaves the
 * argument untouched, except that add, remove, merge and trim return the same instance when
 * nothing changes.
 */
package android.ext.util;

/**
 * Integer array helpers.
 */
public final class IntArray
{
    public static int indexOf(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
                return i;
        }

        return -1;
    }

    public static int[] add(int[] array, int value)
    {
        if (indexOf(array, value) == -1)
            array = IntArray.append(array, value);

        return array;
    }

    public static int[] append(int[] array, int value)
    {
        int[] tmp = new int[array.length + 1];
        System.arraycopy(array, 0, tmp, 0, array.length);
        tmp[array.length] = value;
        return tmp;
    }

    public static int[] remove(int[] array, int value)
    {
        int index = indexOf(array, value);

        if (index != -1)
            array = removeAt(array, index);

        return array;
    }

    public static int[] removeAt(int[] array, int index)
    {
        // index must lie in 0..length-1 or the copies throw; removeAt([5,6,7], 1) copies [5], then
        // the one element after index, giving [5,7].
        int[] tmp = new int[array.length - 1];
        System.arraycopy(array, 0, tmp, 0, index);
        System.arraycopy(array, index + 1, tmp, index, array.length - 1 - index);
        return tmp;
    }

    public static int[] merge(int[] array, int[] other)
    {
        int[] tmp = array;

        // A value is added only if it is not yet present, so merge([1,2], [2,3,3]) gives [1,2,3],
        // while duplicates already in array stay.
        for (int value : other)
            tmp = add(tmp, value);

        return tmp;
    }

    public static int[] trim(int[] array, int size)
    {
        if (array.length > size)
        {
            int[] tmp = new int[size];
            System.arraycopy(array, 0, tmp, 0, size);
            array = tmp;
        }
        return array;
    }

    public static int[] parse(String str, String sep)
    {
        String[] parts;

        // An empty string needs its own case because splitting it yields one empty part, which
        // parseInt would reject; sep is a regular expression.
        if (str.length() > 0)
            parts = str.split(sep);
        else
            parts = new String[] {};

        int[] array = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
            array[i] = Integer.parseInt(parts[i]);

        return array;
    }

    public static String toString(int[] array, String sep)
    {
        StringBuffer buf = new StringBuffer();

        for (int value : array)
        {
            if (buf.length() > 0)
                buf.append(sep);

            buf.append(value);
        }

        return buf.toString();
    }
}
