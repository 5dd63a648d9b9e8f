package issf.issfnews.android.folioview.gesture;

/**
 * A view that takes part in the central gesture routing. FolioViewGestureListener finds such views
 * under the touch point and hands them the folio gesture callbacks, innermost view first.
 */
public interface HasOnGestureListener
{
    OnGestureListener getOnGestureListener();
}
