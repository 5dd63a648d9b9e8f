package issf.issfnews.android.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The reader's one gesture recogniser. It turns the touch events of the folio view (taps, double
 * taps, scrolls, flings and pinches) into calls on FolioViewGestureListener, which routes them to
 * the views under the touch point. Events come from FolioActivity.onTouchEvent (touches no view
 * consumed) and from web views that hand a gesture over (JavascriptEventToViewerGesture).
 * Must be used on the UI thread. No event passed in is kept: callers recycle them at once.
 */
@Singleton
public class FolioViewGestureDetector
{
    private final FolioViewGestureListener _listener;

    /** Built on first use, on the UI thread, because both detectors need its Looper. */
    private GestureDetector _gestureDetector = null;
    private ScaleGestureDetector _scaleDetector = null;

    /** Whether a pointer is down on the folio view, as last observed. */
    private boolean _pointerDown = false;

    @Inject
    public FolioViewGestureDetector(FolioViewGestureListener listener)
    {
        _listener = listener;
    }

    /**
     * Feeds one touch event to the recognisers.
     *
     * @return true if the event was used (a down event is always used, so the rest of the gesture
     *         follows it)
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        createDetectors();
        observeTouchEvent(event);

        final int action = event.getActionMasked();
        boolean handled = _scaleDetector.onTouchEvent(event);

        // While a pinch is in progress its moves are not scrolls.
        if (!(action == MotionEvent.ACTION_MOVE && _scaleDetector.isInProgress()))
        {
            handled |= _gestureDetector.onTouchEvent(event);
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                handled |= _listener.onUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                _listener.onCancel();
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Records whether a pointer is down, without recognising anything. FolioView calls this for
     * every event it dispatches, including those a web view consumes.
     */
    public void observeTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                _pointerDown = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _pointerDown = false;
                break;
            default:
                break;
        }
    }

    /**
     * @return true while the user's pointer is still down, so the gesture can still be taken over
     *         from a web view; false once it has been lifted
     */
    public boolean isDpsHandlingPointer()
    {
        return _pointerDown;
    }

    /**
     * @return true while a pinch is in progress
     */
    public boolean isScaling()
    {
        return (_scaleDetector != null) && _scaleDetector.isInProgress();
    }

    private void createDetectors()
    {
        if (_gestureDetector == null)
        {
            DpsLog.v(DpsLogCategory.GESTURE, "Creating the folio gesture detectors");
            _gestureDetector = new GestureDetector(MainApplication.getAppContext(), _listener);
            _gestureDetector.setOnDoubleTapListener(_listener);
            _scaleDetector = new ScaleGestureDetector(MainApplication.getAppContext(), _listener);
            // A double tap is a tap gesture here, never the start of a one-finger zoom.
            _scaleDetector.setQuickScaleEnabled(false);
        }
    }
}
