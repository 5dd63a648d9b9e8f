package issf.issfnews.android.model;

import java.io.Serializable;

/**
 * Where a folio is scrolled to: the horizontal offset, the first and last article indices on
 * screen and the index of the article in focus. Persisted with the folio.
 */
public class ScrollPosition implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The position of a folio that was never scrolled.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex)
    {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getFirstIndex()
    {
        return _firstIndex;
    }

    public int getLastIndex()
    {
        return _lastIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ScrollPosition))
        {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        return _offset == other._offset && _firstIndex == other._firstIndex
            && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode()
    {
        return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
    }

    @Override
    public String toString()
    {
        return "ScrollPosition(" + _offset + ", " + _firstIndex + ".." + _lastIndex + ", focus " + _focusIndex + ")";
    }
}
