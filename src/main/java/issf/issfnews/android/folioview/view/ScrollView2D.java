package issf.issfnews.android.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.utils.factories.ScrollerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * A pan and pinch-zoom view over content laid out as a grid of chunks (the folio's articles, an
 * article's pages, an image). Children go into an inner content view (getContentView()) with
 * RelativeLayout.LayoutParams in unscaled content units; the content view places them multiplied
 * by the current scale. Scroll offsets are in scaled (on-screen) pixels.
 *
 * It scrolls through the central gesture routing (it is a HasOnGestureListener): drags move it,
 * a fling or release on a snapping axis settles on a whole chunk, a fling elsewhere coasts.
 * Touches are never consumed by the view itself.
 */
public class ScrollView2D extends FrameLayout
    implements HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Told every scroll change; l and t are the new scaled scroll offsets.
     */
    public interface ScrollListener
    {
        void onScrollChanged(View v, int l, int t, int oldl, int oldt);
    }

    /** What a fling may do at an edge of the content. */
    public enum OverscrollType
    {
        /** Stop at the edge. */
        NONE,
        /** Coast a little past the edge and spring back. */
        BOUNCE
    }

    /** The axes on which a scroll settles on whole chunks. */
    public enum SnappingType
    {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /** An edge of the viewport, for getChunkIndex. */
    public enum ViewportRegion
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Tap callbacks for the owner of the scroll view; the defaults consume nothing.
     */
    public static class ScrollView2DGestureListener extends OnGestureListener.SimpleOnGestureListener
    {
    }

    private static final int SNAP_DURATION_MS = 300;
    /** How far a fling may coast past an edge with BOUNCE, as a share of the viewport. */
    private static final float BOUNCE_SHARE = 0.1f;
    /** Scroll offsets this close to a snap point count as on it. */
    private static final int SNAP_SLOP_PX = 1;

    @Inject
    ScrollerFactory _scrollerFactory;

    private final ContentLayout _contentView;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();
    private final ScrollGestureListener _gestureListener = new ScrollGestureListener();
    private ScrollView2DGestureListener _tapListener = null;

    private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _chunksX = 0f;
    private float _chunksY = 0f;

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _scrollingEnabled = true;
    private float _scale = 1f;
    private float _defaultScale = 1f;
    private float _minScale = 1f;
    private float _maxScale = 1f;

    /** Viewport size to use before the first layout. */
    private int _presetViewportWidth = 0;
    private int _presetViewportHeight = 0;

    private final int[] _location = new int[2];

    private final Runnable _animationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_scroller.computeScrollOffset())
            {
                if (_horizontalOverscrollType == OverscrollType.BOUNCE)
                {
                    // A fling may carry the view past the horizontal edges and back.
                    ScrollView2D.super.scrollTo(_scroller.getCurrX(), clampY(_scroller.getCurrY()));
                }
                else
                {
                    scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                }
                if (!_scroller.isFinished())
                {
                    postOnAnimation(this);
                }
            }
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentLayout(context);
        super.addView(_contentView, -1,
            new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    // region Public methods

    public void addScrollListener(ScrollListener listener)
    {
        _scrollListeners.add(listener);
    }

    public void setHorizontalOverscrollType(OverscrollType type)
    {
        _horizontalOverscrollType = type;
    }

    public void setScalingEnabled(boolean enabled)
    {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled)
    {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled)
    {
        _scrollingEnabled = enabled;
    }

    /**
     * Sets the current scale, which also becomes the default scale.
     *
     * @param scale the scale of the content
     * @param minimumScale the smallest scale a pinch may reach
     * @param visibleRect the viewport in scaled pixels; its size stands in for the view's size
     *        until it is laid out
     * @param force apply even if the scale has not changed
     */
    public void setScalingFactor(float scale, float minimumScale, Rect visibleRect, boolean force)
    {
        if (visibleRect != null)
        {
            _presetViewportWidth = visibleRect.width();
            _presetViewportHeight = visibleRect.height();
        }
        _defaultScale = scale;
        _minScale = Math.min(minimumScale, scale);
        _maxScale = Math.max(_maxScale, scale);
        if (force || (scale != _scale))
        {
            applyScale(scale, 0f, 0f);
        }
    }

    /**
     * @param defaultScale the scale setScaleToDefault returns to
     * @param maxScale the largest scale a pinch may reach
     * @param minScale the smallest scale a pinch may reach (never above the default)
     * @param applyDefault go to the default scale now
     */
    public void setScalingLimits(float defaultScale, float maxScale, float minScale, boolean applyDefault)
    {
        _defaultScale = defaultScale;
        _maxScale = Math.max(maxScale, defaultScale);
        _minScale = Math.min(minScale, defaultScale);
        if (applyDefault)
        {
            applyScale(defaultScale, 0f, 0f);
        }
    }

    public void setScaleToDefault()
    {
        if (_scale != _defaultScale)
        {
            applyScale(_defaultScale, 0f, 0f);
        }
    }

    /**
     * Describes the content: chunksX by chunksY chunks, each chunkWidth by chunkHeight unscaled
     * pixels (the counts may be fractional). Snapping settles scrolls on whole chunks.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX,
        int chunkHeight, float chunksY)
    {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunksX = chunksX;
        _chunkHeight = chunkHeight;
        _chunksY = chunksY;
        _contentView.requestLayout();
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * @return the index of the chunk at the given edge of the viewport
     */
    public int getChunkIndex(ViewportRegion region)
    {
        switch (region)
        {
            case LEFT:
                return chunkIndexAt(getScrollX() + SNAP_SLOP_PX, _chunkWidth, _chunksX);
            case RIGHT:
                return chunkIndexAt(getScrollX() + getViewportWidth() - SNAP_SLOP_PX, _chunkWidth, _chunksX);
            case TOP:
                return chunkIndexAt(getScrollY() + SNAP_SLOP_PX, _chunkHeight, _chunksY);
            case BOTTOM:
            default:
                return chunkIndexAt(getScrollY() + getViewportHeight() - SNAP_SLOP_PX, _chunkHeight, _chunksY);
        }
    }

    /**
     * Stops a running fling or snap where it is.
     */
    public void finishAnimation()
    {
        if (!_scroller.isFinished())
        {
            _scroller.forceFinished(true);
        }
        removeCallbacks(_animationRunnable);
    }

    /**
     * Scrolls so that the content point (x, y), in unscaled content units, is at the top left of
     * the viewport; the point is multiplied by the current scale.
     */
    public void scrollToScaledPosition(int x, int y)
    {
        scrollTo(Math.round(x * _scale), Math.round(y * _scale));
    }

    /**
     * @return the inner view that holds the content
     */
    public View getContentView()
    {
        return _contentView;
    }

    public void setGestureListener(ScrollView2DGestureListener listener)
    {
        _tapListener = listener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    // endregion

    // region View overrides

    /**
     * Children go into the content view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        _contentView.addView(child, index, params);
    }

    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(clampX(x), clampY(y));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ScrollListener listener : _scrollListeners)
        {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // The viewport may have changed; keep the offsets inside the content.
        if (_scroller.isFinished())
        {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        finishAnimation();
        super.onDetachedFromWindow();
    }

    // endregion

    // region ScaleGestureDetector.OnScaleGestureListener

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return _scalingEnabled && (_maxScale > _minScale);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        getLocationInWindow(_location);
        final float scale = Math.max(_minScale, Math.min(_maxScale, _scale * detector.getScaleFactor()));
        applyScale(scale, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1]);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        snapToNearest();
    }

    // endregion

    // region Private methods

    /**
     * Changes the scale, keeping the content point under (focusX, focusY) (view pixels) in place.
     */
    private void applyScale(float scale, float focusX, float focusY)
    {
        final float contentX = (getScrollX() + focusX) / _scale;
        final float contentY = (getScrollY() + focusY) / _scale;
        _scale = scale;
        _contentView.requestLayout();
        requestLayout();
        scrollTo(Math.round(contentX * scale - focusX), Math.round(contentY * scale - focusY));
        DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ScrollView2D scale %f", scale);
    }

    private int getContentWidth()
    {
        return Math.round(_chunkWidth * _chunksX * _scale);
    }

    private int getContentHeight()
    {
        return Math.round(_chunkHeight * _chunksY * _scale);
    }

    private int getViewportWidth()
    {
        return getWidth() > 0 ? getWidth() : _presetViewportWidth;
    }

    private int getViewportHeight()
    {
        return getHeight() > 0 ? getHeight() : _presetViewportHeight;
    }

    private int getMaxScrollX()
    {
        return Math.max(0, getContentWidth() - getViewportWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, getContentHeight() - getViewportHeight());
    }

    private int clampX(int x)
    {
        return Math.max(0, Math.min(getMaxScrollX(), x));
    }

    private int clampY(int y)
    {
        return Math.max(0, Math.min(getMaxScrollY(), y));
    }

    private int chunkIndexAt(float position, int chunkSize, float chunks)
    {
        if ((chunkSize <= 0) || (chunks <= 0f))
        {
            return 0;
        }
        final int last = Math.max(0, (int) Math.ceil(chunks) - 1);
        final int index = (int) Math.floor(position / (chunkSize * _scale));
        return Math.max(0, Math.min(last, index));
    }

    private boolean snapsX()
    {
        return (_snappingType == SnappingType.HORIZONTAL_ONLY) && (_chunkWidth > 0);
    }

    private boolean snapsY()
    {
        return (_snappingType == SnappingType.VERTICAL_ONLY) && (_chunkHeight > 0);
    }

    /**
     * @param direction below 0 for the previous chunk, above 0 for the next, 0 for the nearest
     * @return the scroll offset of the chunk to settle on along an axis
     */
    private int snapTarget(int offset, int chunkSize, float chunks, int maxOffset, int direction)
    {
        final float chunk = chunkSize * _scale;
        final float position = offset / chunk;
        int index;
        if (direction > 0)
        {
            index = (int) Math.floor(position + 0.001f) + 1;
        }
        else if (direction < 0)
        {
            index = (int) Math.ceil(position - 0.001f) - 1;
        }
        else
        {
            index = Math.round(position);
        }
        index = Math.max(0, Math.min(Math.max(0, (int) Math.ceil(chunks) - 1), index));
        return Math.min(maxOffset, Math.round(index * chunk));
    }

    /**
     * @return true if the view rests between two chunks on a snapping axis
     */
    private boolean isDisplaced()
    {
        if (snapsX())
        {
            final int target = snapTarget(getScrollX(), _chunkWidth, _chunksX, getMaxScrollX(), 0);
            return Math.abs(getScrollX() - target) > SNAP_SLOP_PX;
        }
        if (snapsY())
        {
            final int target = snapTarget(getScrollY(), _chunkHeight, _chunksY, getMaxScrollY(), 0);
            return Math.abs(getScrollY() - target) > SNAP_SLOP_PX;
        }
        return false;
    }

    private void snapToNearest()
    {
        snap(0, 0);
    }

    /**
     * Settles on a chunk along the snapping axis; directions as in snapTarget.
     */
    private void snap(int directionX, int directionY)
    {
        int targetX = getScrollX();
        int targetY = getScrollY();
        if (snapsX())
        {
            targetX = snapTarget(getScrollX(), _chunkWidth, _chunksX, getMaxScrollX(), directionX);
        }
        else if (snapsY())
        {
            targetY = snapTarget(getScrollY(), _chunkHeight, _chunksY, getMaxScrollY(), directionY);
        }
        animateTo(targetX, targetY);
    }

    private void animateTo(int x, int y)
    {
        finishAnimation();
        if ((x != getScrollX()) || (y != getScrollY()))
        {
            _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(),
                SNAP_DURATION_MS);
            postOnAnimation(_animationRunnable);
        }
    }

    private void fling(float velocityX, float velocityY)
    {
        finishAnimation();
        final int overX = (_horizontalOverscrollType == OverscrollType.BOUNCE)
            ? Math.round(getViewportWidth() * BOUNCE_SHARE) : 0;
        _scroller.fling(getScrollX(), getScrollY(), Math.round(-velocityX), Math.round(-velocityY),
            0, getMaxScrollX(), 0, getMaxScrollY(), overX, 0);
        postOnAnimation(_animationRunnable);
    }

    // endregion

    /**
     * The scroll view's part in the central gesture routing.
     */
    private class ScrollGestureListener extends OnGestureListener.SimpleOnGestureListener
    {
        private boolean _moved = false;
        private boolean _flung = false;

        @Override
        public boolean onDown(MotionEvent event)
        {
            // A touch catches a running fling or snap.
            finishAnimation();
            _moved = false;
            _flung = false;
            return false;
        }

        /**
         * @return a descriptor whose delta is the room left in the given direction, or null if
         *         the view cannot move that way
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D direction)
        {
            if (!_scrollingEnabled)
            {
                return null;
            }
            final int roomX = direction.x > 0 ? getMaxScrollX() - getScrollX()
                : (direction.x < 0 ? -getScrollX() : 0);
            final int roomY = direction.y > 0 ? getMaxScrollY() - getScrollY()
                : (direction.y < 0 ? -getScrollY() : 0);
            if ((roomX == 0) && (roomY == 0))
            {
                return null;
            }
            final ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(roomX, roomY);
            return descriptor;
        }

        /**
         * Views inside may not scroll while this one rests between two chunks: the swipe in
         * progress is finished first.
         */
        @Override
        public Vector2D allowScroll(Vector2D direction)
        {
            return isDisplaced() ? new Vector2D(0, 0) : direction;
        }

        @Override
        public Vector2D doScroll(Vector2D direction, Vector2D delta, ScrollDescriptor descriptor)
        {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            scrollTo(oldX + delta.x, oldY + delta.y);
            final Vector2D consumed = new Vector2D(getScrollX() - oldX, getScrollY() - oldY);
            if (descriptor != null)
            {
                descriptor.consumed.x += consumed.x;
                descriptor.consumed.y += consumed.y;
            }
            _moved |= (consumed.x != 0) || (consumed.y != 0);
            return consumed;
        }

        @Override
        public boolean onFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY)
        {
            if (!_scrollingEnabled)
            {
                return false;
            }
            _flung = true;
            if (snapsX() || snapsY())
            {
                // The finger moving left (negative velocity) brings the next chunk in.
                snap(-(int) Math.signum(velocityX), -(int) Math.signum(velocityY));
            }
            else
            {
                fling(velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            if (!_flung && (_moved || isDisplaced()))
            {
                snapToNearest();
            }
            else if (!_flung)
            {
                // A caught bounce may have stopped past an edge; bring it back inside.
                animateTo(clampX(getScrollX()), clampY(getScrollY()));
            }
            return false;
        }

        @Override
        public void onCancel()
        {
            if (isDisplaced())
            {
                snapToNearest();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            return (_tapListener != null) && _tapListener.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if ((_tapListener != null) && _tapListener.onDoubleTap(event))
            {
                return true;
            }
            if (_doubletapEnabled && _scalingEnabled && (_maxScale > _defaultScale))
            {
                // Toggle between the default scale and the largest one, about the tap.
                getLocationInWindow(_location);
                final float scale = (Math.abs(_scale - _defaultScale) < 0.01f) ? _maxScale : _defaultScale;
                applyScale(scale, event.getX() - _location[0], event.getY() - _location[1]);
                return true;
            }
            return false;
        }
    }

    /**
     * Lays its children out at their RelativeLayout.LayoutParams margins and sizes multiplied by
     * the scroll view's scale.
     */
    private class ContentLayout extends RelativeLayout
    {
        /** Filled by scaledFrame for each child in turn. */
        private final Rect _frame = new Rect();

        ContentLayout(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 0; i < getChildCount(); ++i)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                {
                    continue;
                }
                final Rect frame = scaledFrame(child, width, height);
                child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            for (int i = 0; i < getChildCount(); ++i)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                {
                    continue;
                }
                final Rect frame = scaledFrame(child, getWidth(), getHeight());
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
            }
        }

        /**
         * The edges are rounded separately, so neighbouring children meet without gaps. A size
         * that is not a pixel count (match or wrap) fills the content.
         *
         * @return the reused frame, valid until the next call
         */
        private Rect scaledFrame(View child, int contentWidth, int contentHeight)
        {
            final ViewGroup.LayoutParams params = child.getLayoutParams();
            int left = 0;
            int top = 0;
            if (params instanceof MarginLayoutParams)
            {
                left = ((MarginLayoutParams) params).leftMargin;
                top = ((MarginLayoutParams) params).topMargin;
            }
            _frame.left = Math.round(left * _scale);
            _frame.top = Math.round(top * _scale);
            _frame.right = params.width >= 0 ? Math.round((left + params.width) * _scale) : contentWidth;
            _frame.bottom = params.height >= 0 ? Math.round((top + params.height) * _scale) : contentHeight;
            return _frame;
        }
    }
}
