/*
 * Reads ahead in the source iterator until the Filter accepts an element, and keeps that element,
 * already transformed, until next hands it out. m_ready marks whether m_next holds such a value,
 * so hasNext can be called any number of times without skipping elements.
 */
package android.ext.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Filter Iterator.
 */
public class FilterIterator<T1, T2> implements Iterator<T2>
{
    private Filter<T1, T2> m_filter;
    private Iterator<T1> m_iterator;
    private boolean m_ready;
    private T2 m_next;

    public FilterIterator(Filter<T1, T2> filter, Iterator<T1> iterator)
    {
        m_filter = filter;
        m_iterator = iterator;
    }

    /* Iterator */

    @Override
    public boolean hasNext()
    {
        if (!m_ready)
        {
            while (true)
            {
                if (!m_iterator.hasNext())
                    return false;

                T1 element = m_iterator.next();

                if (m_filter.validate(element))
                {
                    m_ready = true;
                    // The value is transformed once, when it is found, and then cached; a null
                    // result still counts as a ready element.
                    m_next = m_filter.transform(element);
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public T2 next()
    {
        if (!hasNext())
            throw new NoSuchElementException();

        m_ready = false;
        return m_next;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
