package issf.issfnews.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import issf.issfnews.android.folioview.view.ScrollView2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drags on the open sample folio, dispatched to the reader's window as a finger makes them: the
 * innermost view that can still scroll the drag's way takes it, otherwise it goes to the view
 * around it (here from a panned image to the folio's articles).
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRoutingTest
{
    private SampleFolioReader _reader;

    @Before
    public void openSampleFolio() throws Exception
    {
        _reader = new SampleFolioReader();
    }

    /**
     * A finger put down at (x, y) and moved sideways by dx in ten steps. A slow drag stops before
     * it is lifted; a fast one is lifted while moving (a fling).
     */
    private void drag(float x, float y, float dx, boolean fast)
    {
        final long down = SystemClock.uptimeMillis();
        final int step = fast ? 5 : 50;
        long time = down;
        dispatch(down, time, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; ++i)
        {
            time += step;
            dispatch(down, time, MotionEvent.ACTION_MOVE, x + (dx * i / 10), y);
        }
        if (!fast)
        {
            time += 200;
            dispatch(down, time, MotionEvent.ACTION_MOVE, x + dx, y);
        }
        dispatch(down, time + step, MotionEvent.ACTION_UP, x + dx, y);
        SampleFolioReader.idle();
    }

    private void dispatch(long downTime, long time, int action, float x, float y)
    {
        final MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        _reader.activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aPannedImageTakesTheDragUntilItsEdgeThenTheSwipeTurnsTheArticle()
    {
        final ScrollView2D folio = _reader.folioScrollView();
        // The sample's image pan overlay on the first page (a 240x180 image in a 100x75 view),
        // the article's first scroll view.
        final ViewGroup page = (ViewGroup) _reader.articleScrollView(0).getContentView();
        ScrollView2D pan = null;
        for (int i = page.getChildCount() - 1; i >= 0; --i)
        {
            if (page.getChildAt(i) instanceof ScrollView2D)
            {
                pan = (ScrollView2D) page.getChildAt(i);
            }
        }
        final int[] location = new int[2];
        pan.getLocationInWindow(location);
        final float x = location[0] + pan.getWidth() - 5;
        final float y = location[1] + pan.getHeight() / 2f;
        final int panX = pan.getScrollX();

        // A tap lets the image be panned.
        final long down = SystemClock.uptimeMillis();
        dispatch(down, down, MotionEvent.ACTION_DOWN, x, y);
        dispatch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        SampleFolioReader.idle();
        drag(x, y, -pan.getWidth() * 2, false);
        assertTrue("the image pans", pan.getScrollX() > panX);
        assertEquals("the folio stays", 0, folio.getScrollX());

        drag(x, y, -100, true);
        assertEquals("at the image's edge the swipe turns the article", 1,
            _reader.folio.getScrollPosition().getFocusIndex());
        assertEquals(folio.getWidth(), folio.getScrollX());
    }
}
