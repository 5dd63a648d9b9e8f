package issf.issfnews.android.content;

import issf.issfnews.android.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Sorts by content type group first, then lifecycle state, then sub priority, then content type. A
 * null argument gives -1, so this instance sorts first.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final LifecycleState _lifecycleState;
    private final int _subPriority; // within the same lifecycle state, smaller values sort first

    /**
     * Set up a load priority for a particular content type. Priority factors include {@link ContentType}, {@link LifecycleState}, and sub priority.
     * @param contentType The content type to be loaded.
     * @param lifecycleState The lifecycle state of the content.
     * @param subPriority Assists with ordering within the same lifecycle state. Smaller sub priority values sort first.
     */
    public LoadPriority(ContentType contentType, LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * Compares on content type, lifecycle state, sub priority and finally content type order.
     * @param another the object to compare this instance with.
     * @return a negative integer if this object comes before object another,
     * a positive integer if this object comes after object another,
     * or 0 if this object can go either before or after the object another.
     */
    @Override
    public int compareTo(LoadPriority another)
    {
        int result = -1; // default: this comes first
        if (another != null)
        {
            // TILE_BACKGROUND sorts ahead of every other content type, whatever the state. Between
            // two TILE_BACKGROUND entries the remaining rules decide.
            if (_contentType == ContentType.TILE_BACKGROUND)
            {
                if (another._contentType != ContentType.TILE_BACKGROUND)
                    return result; // this comes first
            }
            else if (another._contentType == ContentType.TILE_BACKGROUND)
            {
                return 1; // this comes after
            }
            // The state with the larger ordinal sorts first. Only equal states go on to the sub
            // priority.
            if (_lifecycleState.ordinal() <= another._lifecycleState.ordinal())
            {
                if (another._lifecycleState.ordinal() > _lifecycleState.ordinal())
                    result = 1; // this comes after
                else
                {
                    int subPriorityDifference = _subPriority - another._subPriority;
                    if (subPriorityDifference > 0)
                        result = 1; // other comes first
                    else if (subPriorityDifference >= 0)
                        result = another._contentType.ordinal() - _contentType.ordinal();
                } 
            }
        }
        return result;
    }

    /**
     * @return The content type to be loaded
     */
    public ContentType getContentType()
    {
        return _contentType;
    }

    /**
     * @return the lifecycle state of the content
     */
    public LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    /**
     * @return the sub priority. Used for ordering within the same lifecycle state.
     */
    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:"+_contentType+", lifecycle state:"+_lifecycleState+", sub priority:"+_subPriority;
    }

}
