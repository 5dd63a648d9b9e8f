package issf.issfnews.android.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public final class UiUtils
{
    private UiUtils()
    {
    }

    /**
     * Gives the part of a child that the parent's viewport shows, in the child's own coordinates.
     *
     * @param childPosition the child's bounds in the parent's coordinates.
     * @param parentViewport the visible part of the parent, or null when all of it is visible.
     * @param outChildViewport receives the visible part of the child; empty when none of it is.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childPosition, Rect parentViewport, Rect outChildViewport)
    {
        if (parentViewport == null)
        {
            outChildViewport.set(0, 0, childPosition.width(), childPosition.height());
            return;
        }
        if (!outChildViewport.setIntersect(childPosition, parentViewport))
        {
            outChildViewport.setEmpty();
            return;
        }
        outChildViewport.offset(-childPosition.left, -childPosition.top);
    }

    /**
     * Invalidates on the next animation frame where the platform offers it.
     */
    public static void postInvalidateWithCompatibility(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }
}
