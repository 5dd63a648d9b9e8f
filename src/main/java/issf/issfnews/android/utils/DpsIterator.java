package issf.issfnews.android.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index: the start item, then start + 1, start - 1, start + 2,
 * start - 2 and so on (the higher index first), until both ends of the list are passed.
 */
public class DpsIterator<T> implements Iterator<T>
{
    public enum TraversalType
    {
        OUTWARD_HIGH_INDEX_FIRST
    }

    private final List<T> _items;
    private final int _startIndex;
    /** How many steps from the start the next candidate index is; 0 is the start itself. */
    private int _distance;
    /** Whether the next candidate lies above the start (true) or below it. */
    private boolean _high;
    private int _nextIndex;

    /**
     * @param excludeStartItem true to leave out the item at startIndex and begin with its
     *            neighbours.
     */
    public DpsIterator(List<T> items, int startIndex, TraversalType type, boolean excludeStartItem)
    {
        _items = items;
        _startIndex = startIndex;
        _distance = excludeStartItem ? 1 : 0;
        _high = true;
        _nextIndex = findNext();
    }

    @Override
    public boolean hasNext()
    {
        return _nextIndex >= 0;
    }

    /**
     * The list index of the item that next() will return, or -1 when there is none.
     */
    public int getIndexOfNextItem()
    {
        return _nextIndex;
    }

    @Override
    public T next()
    {
        if (_nextIndex < 0)
        {
            throw new NoSuchElementException();
        }
        T item = _items.get(_nextIndex);
        _nextIndex = findNext();
        return item;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Moves to the next candidate index that lies inside the list and returns it, or -1 once both
     * ends are passed.
     */
    private int findNext()
    {
        int size = _items.size();
        while (_startIndex + _distance < size || _startIndex - _distance >= 0)
        {
            int index = _high ? _startIndex + _distance : _startIndex - _distance;
            boolean isStart = _distance == 0;
            // After the high side of a distance comes its low side; after the low side, the next
            // distance. The start itself has only one side.
            if (_high && !isStart)
            {
                _high = false;
            }
            else
            {
                _high = true;
                _distance++;
            }
            if (index >= 0 && index < size)
            {
                return index;
            }
        }
        return -1;
    }
}
