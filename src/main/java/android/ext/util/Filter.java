/*
 * Wraps an Iterable and gives a lazy view of it: each iteration starts a fresh FilterIterator that
 * skips elements failing validate and maps the rest through transform, both meant to be
 * overridden.
 */
package android.ext.util;

import java.util.Iterator;

/**
 * Iterable Filter.
 */
public class Filter<T1, T2> implements Iterable<T2>
{
    private Iterable<T1> m_elements;

    public Filter(Iterable<T1> elements)
    {
        m_elements = elements;
    }

    /* Iterable */

    @Override
    public Iterator<T2> iterator()
    {
        return new FilterIterator<T1, T2>(this, m_elements.iterator());
    }

    /** Validates element. */
    public boolean validate(T1 element)
    {
        return true;
    }

    /** Transforms element. */
    public T2 transform(T1 element)
    {
        return (T2)element;
    }
}
