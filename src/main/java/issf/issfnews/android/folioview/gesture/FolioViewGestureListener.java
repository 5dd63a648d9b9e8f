package issf.issfnews.android.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes what FolioViewGestureDetector recognises to the views under the touch point.
 *
 * On each down event the view tree under the root is hit-tested. The views that implement
 * HasOnGestureListener, HasOnDoubleTapListener or ScaleGestureDetector.OnScaleGestureListener form
 * the gesture's path, innermost first (of overlapping siblings, the topmost first).
 *
 * Scrolling: at the first scroll of a gesture the path is searched, innermost first, for the
 * listener that takes the dominant axis: its canScroll must give a descriptor (null refuses), and
 * every listener further out must leave that axis in its allowScroll answer (a zeroed component is
 * a veto). The owner also takes the other axis if it can and may scroll that way too; otherwise the
 * other axis is dropped, so a gesture is either one pan or one swipe along its dominant axis. The
 * owner keeps the gesture to its end and gets its doScroll calls and its fling. So a page that can
 * still move scrolls, and a page at its edge leaves the swipe to the view around it (the next page
 * or article).
 *
 * Taps go to the double-tap listeners on the path until one consumes them; unconsumed taps go to
 * the unhandled listener (FolioActivity toggles the HUD). Down, up, cancel, show-press and
 * long-press go to every gesture listener on the path.
 */
@Singleton
public class FolioViewGestureListener
    implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
    ScaleGestureDetector.OnScaleGestureListener
{
    /** The root is held weakly: this singleton outlives the activity that owns the view. */
    private WeakReference<View> _root = new WeakReference<View>(null);
    private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

    /** The views under the last down event, innermost first. */
    private final List<View> _path = new ArrayList<View>();

    /** Scroll ownership of the current gesture. */
    private boolean _scrollStarted = false;
    private OnGestureListener _owner = null;
    private OnGestureListener.ScrollDescriptor _ownerDescriptor = null;
    private boolean _ownerTakesX = false;
    private boolean _ownerTakesY = false;
    private float _pendingX = 0f;
    private float _pendingY = 0f;

    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

    private final int[] _location = new int[2];

    @Inject
    public FolioViewGestureListener()
    {
    }

    /**
     * Sets the view whose tree is hit-tested (the folio's drawer layout).
     */
    public void setRoot(View root)
    {
        _root = new WeakReference<View>(root);
        _path.clear();
        resetScroll();
    }

    /**
     * Sets the listener that gets the taps no view on the path consumed.
     */
    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
    {
        _unhandledOnDoubleTapListener = listener;
    }

    // region GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent event)
    {
        _path.clear();
        resetScroll();
        _scaleTarget = null;

        final View root = _root.get();
        if (root != null)
        {
            collectPath(root, event.getX(), event.getY(), _path);
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown at [%f, %f], %d views on the path",
            event.getX(), event.getY(), _path.size());

        boolean handled = false;
        for (OnGestureListener listener : gestureListeners())
        {
            handled |= listener.onDown(event);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
        for (OnGestureListener listener : gestureListeners())
        {
            listener.onShowPress(event);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        for (OnGestureListener listener : gestureListeners())
        {
            if (listener.onSingleTapUp(event))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY)
    {
        if (_scaleTarget != null)
        {
            return false;
        }

        _pendingX += distanceX;
        _pendingY += distanceY;
        final int dx = (int) _pendingX;
        final int dy = (int) _pendingY;
        if ((dx == 0) && (dy == 0))
        {
            return _owner != null;
        }

        if (!_scrollStarted)
        {
            _scrollStarted = true;
            chooseScrollOwner(dx, dy);
        }
        if (_owner == null)
        {
            // Nobody takes this gesture; drop the movement.
            _pendingX = 0f;
            _pendingY = 0f;
            return false;
        }

        final OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(
            _ownerTakesX ? dx : 0, _ownerTakesY ? dy : 0);
        _pendingX -= dx;
        _pendingY -= dy;
        if ((delta.x == 0) && (delta.y == 0))
        {
            return true;
        }
        _owner.doScroll(direction(delta.x, delta.y), delta, _ownerDescriptor);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        for (OnGestureListener listener : gestureListeners())
        {
            listener.onLongPress(event);
        }
    }

    @Override
    public boolean onFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY)
    {
        if ((_owner == null) || (_scaleTarget != null))
        {
            return false;
        }
        return _owner.onFling(first, last, _ownerTakesX ? velocityX : 0f,
            _ownerTakesY ? velocityY : 0f);
    }

    // endregion

    // region Up and cancel (called by FolioViewGestureDetector)

    /**
     * The pointer went up. Every gesture listener on the path is told, after any fling.
     */
    public boolean onUp(MotionEvent event)
    {
        boolean handled = false;
        for (OnGestureListener listener : gestureListeners())
        {
            handled |= listener.onUp(event);
        }
        resetScroll();
        return handled;
    }

    /**
     * The gesture was cancelled. Every gesture listener on the path is told.
     */
    public void onCancel()
    {
        for (OnGestureListener listener : gestureListeners())
        {
            listener.onCancel();
        }
        resetScroll();
        _scaleTarget = null;
    }

    // endregion

    // region GestureDetector.OnDoubleTapListener

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners())
        {
            if (listener.onSingleTapConfirmed(event))
            {
                return true;
            }
        }
        return (_unhandledOnDoubleTapListener != null)
            && _unhandledOnDoubleTapListener.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners())
        {
            if (listener.onDoubleTap(event))
            {
                return true;
            }
        }
        return (_unhandledOnDoubleTapListener != null)
            && _unhandledOnDoubleTapListener.onDoubleTap(event);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners())
        {
            if (listener.onDoubleTapEvent(event))
            {
                return true;
            }
        }
        return (_unhandledOnDoubleTapListener != null)
            && _unhandledOnDoubleTapListener.onDoubleTapEvent(event);
    }

    // endregion

    // region ScaleGestureDetector.OnScaleGestureListener

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        _scaleTarget = null;
        for (View view : _path)
        {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener)
            {
                ScaleGestureDetector.OnScaleGestureListener listener =
                    (ScaleGestureDetector.OnScaleGestureListener) view;
                if (listener.onScaleBegin(detector))
                {
                    _scaleTarget = listener;
                    break;
                }
            }
        }
        return _scaleTarget != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return (_scaleTarget != null) && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (_scaleTarget != null)
        {
            _scaleTarget.onScaleEnd(detector);
        }
    }

    // endregion

    // region Private methods

    private void resetScroll()
    {
        _scrollStarted = false;
        _owner = null;
        _ownerDescriptor = null;
        _ownerTakesX = false;
        _ownerTakesY = false;
        _pendingX = 0f;
        _pendingY = 0f;
    }

    /**
     * Picks the listener that owns this gesture's scrolling (see the class comment).
     */
    private void chooseScrollOwner(int dx, int dy)
    {
        final boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        final OnGestureListener.Vector2D dominant = horizontal
            ? direction(dx, 0) : direction(0, dy);
        final OnGestureListener.Vector2D other = horizontal
            ? direction(0, dy) : direction(dx, 0);

        final List<OnGestureListener> listeners = gestureListeners();
        for (int i = 0; i < listeners.size(); ++i)
        {
            final OnGestureListener candidate = listeners.get(i);
            final OnGestureListener.ScrollDescriptor descriptor = candidate.canScroll(dominant);
            if ((descriptor == null) || !allowedByOuter(listeners, i, dominant))
            {
                continue;
            }

            _owner = candidate;
            _ownerDescriptor = descriptor;
            _ownerTakesX = horizontal;
            _ownerTakesY = !horizontal;

            final boolean hasOther = (other.x != 0) || (other.y != 0);
            if (hasOther && (candidate.canScroll(other) != null)
                && allowedByOuter(listeners, i, other))
            {
                _ownerTakesX = true;
                _ownerTakesY = true;
            }
            DpsLog.v(DpsLogCategory.GESTURE, "Scroll owner %s (x: %s, y: %s)",
                candidate.getClass().getSimpleName(), _ownerTakesX, _ownerTakesY);
            return;
        }
        DpsLog.v(DpsLogCategory.GESTURE, "No view takes the scroll [%d, %d]", dx, dy);
    }

    /**
     * @return true if no listener outside the one at index vetoes the given direction
     */
    private static boolean allowedByOuter(List<OnGestureListener> listeners, int index,
        OnGestureListener.Vector2D direction)
    {
        for (int j = index + 1; j < listeners.size(); ++j)
        {
            final OnGestureListener.Vector2D allowed =
                listeners.get(j).allowScroll(new OnGestureListener.Vector2D(direction));
            if ((allowed == null) || ((direction.x != 0) && (allowed.x == 0))
                || ((direction.y != 0) && (allowed.y == 0)))
            {
                return false;
            }
        }
        return true;
    }

    private static OnGestureListener.Vector2D direction(int dx, int dy)
    {
        return new OnGestureListener.Vector2D(Integer.signum(dx), Integer.signum(dy));
    }

    private List<OnGestureListener> gestureListeners()
    {
        final List<OnGestureListener> listeners = new ArrayList<OnGestureListener>(_path.size());
        for (View view : _path)
        {
            if (view instanceof HasOnGestureListener)
            {
                final OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                if (listener != null)
                {
                    listeners.add(listener);
                }
            }
        }
        return listeners;
    }

    private List<GestureDetector.OnDoubleTapListener> doubleTapListeners()
    {
        final List<GestureDetector.OnDoubleTapListener> listeners =
            new ArrayList<GestureDetector.OnDoubleTapListener>(_path.size());
        for (View view : _path)
        {
            if (view instanceof HasOnDoubleTapListener)
            {
                final GestureDetector.OnDoubleTapListener listener =
                    ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null)
                {
                    listeners.add(listener);
                }
            }
        }
        return listeners;
    }

    /**
     * Adds the views at the window point (x, y) in the tree of view, innermost first. Gone views
     * are skipped; invisible ones count (a hidden web view still takes the tap that shows it).
     */
    private void collectPath(View view, float x, float y, List<View> path)
    {
        if ((view.getVisibility() == View.GONE) || !contains(view, x, y))
        {
            return;
        }
        if (view instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; --i)
            {
                collectPath(group.getChildAt(i), x, y, path);
            }
        }
        if ((view instanceof HasOnGestureListener) || (view instanceof HasOnDoubleTapListener)
            || (view instanceof ScaleGestureDetector.OnScaleGestureListener))
        {
            path.add(view);
        }
    }

    private boolean contains(View view, float x, float y)
    {
        view.getLocationInWindow(_location);
        return (x >= _location[0]) && (x < _location[0] + view.getWidth())
            && (y >= _location[1]) && (y < _location[1] + view.getHeight());
    }

    // endregion
}
