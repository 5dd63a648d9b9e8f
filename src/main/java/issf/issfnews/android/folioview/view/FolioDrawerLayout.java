package issf.issfnews.android.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Root of the folio layout: the folio view with the table of contents as its left drawer.
 *
 * While no drawer shows, touches on the content that start away from the drawer edge are left
 * unconsumed, so that they reach FolioActivity.onTouchEvent and the central gesture detector.
 */
public class FolioDrawerLayout extends DrawerLayout
{
    /**
     * Drawer events in the form the table of contents listens to.
     */
    public interface DpsDrawerListener
    {
        /**
         * @param state a DrawerLayout state: STATE_IDLE, STATE_DRAGGING (1) or STATE_SETTLING
         */
        void onDrawerStateChanged(int state);

        /**
         * A closed drawer starts to open.
         *
         * @param drawerView the id of the drawer view
         */
        void onDrawerOpening(int drawerView);
    }

    /** The width of the edge that opens the drawer by dragging, as DrawerLayout uses it. */
    private static final int EDGE_SIZE_DP = 20;

    private final int _edgeSize;

    public FolioDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _edgeSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EDGE_SIZE_DP,
            context.getResources().getDisplayMetrics()));
    }

    /**
     * Sets the one listener for drawer events, replacing any earlier one.
     */
    public void setDrawerListener(final DpsDrawerListener listener)
    {
        setDrawerListener(listener == null ? null : new DrawerListener()
        {
            /** Whether the drawer showed at all at the last slide event. */
            private boolean _showing = false;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if (!_showing && (slideOffset > 0f))
                {
                    listener.onDrawerOpening(drawerView.getId());
                }
                _showing = slideOffset > 0f;
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                if (!_showing)
                {
                    listener.onDrawerOpening(drawerView.getId());
                }
                _showing = true;
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                _showing = false;
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
                listener.onDrawerStateChanged(newState);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) && !isAnyDrawerVisible()
            && (event.getX() >= _edgeSize))
        {
            // Not a drawer gesture: let the drawer forget the touch (a pending peek is cancelled)
            // and leave the gesture to the activity.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return false;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAnyDrawerVisible()
    {
        return isDrawerVisible(Gravity.LEFT) || isDrawerVisible(Gravity.RIGHT);
    }
}
