package issf.issfnews.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * The content area of the folio layout (id folio_view). FolioViewController builds the reader in
 * it once its size is known, and puts the folio's scroll view in it.
 */
public class FolioView extends FrameLayout
{
    /**
     * Told the size of the folio view whenever it changes.
     */
    public interface OnSizeChangedListener
    {
        void onSizeChanged(int width, int height);
    }

    @Inject
    FolioViewGestureDetector _gestureDetector;

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (_onSizeChangedListener != null)
        {
            _onSizeChangedListener.onSizeChanged(width, height);
        }
    }

    /**
     * Lets the central gesture detector see every pointer going down and up, also when a web view
     * below consumes the touch; the events are dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        _gestureDetector.observeTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
