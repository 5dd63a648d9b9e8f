/*
 * Shows a frame whose child overlays sit inside a panning ScrollView2D, and drives the children's
 * lifecycles from the frame's own. The constructor sizes the scroll content from the overlay's
 * current bounds and from the scrollable bounds of the orientation. It then installs a lifecycle
 * delegate that builds the children when needed and passes the frame's events on to them. While
 * the frame is in view, the scroll listener shifts a viewport kept in page units. The children are
 * then sorted into in view or near by testing their stored bounds against that viewport. All
 * children share one in-memory data store and use this frame's tracker as their parent.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayStartTracker;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.IScalableContent;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.ScrollableFrameOverlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A scrollable frame overlay: a viewport the size of the overlay's bounds onto a larger area (the
 * scrollable bounds) that holds child overlays. It is a ScrollView2D that pans on the allowed axes.
 * The children are built the first time the frame gets a lifecycle event; while the frame is in
 * view, the children inside the viewport are in view and the others near. The content is drawn at
 * the page's scale, which the children that scale themselves are given too.
 */
public class ScrollableFrameOverlayView implements IOverlayView, ITrackableOverlay, IScalableContent {

    /**
     * Filled from the application graph on the constructor's first line; every later constructor
     * step uses these three.
     */
    @Inject
    ViewFactory _viewFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    OverlayFactory _overlayFactory;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    /**
     * Trackable children get this tracker as their parent, and onInView calls trackView only when
     * the frame newly enters view.
     */
    private final OverlayStartTracker _tracker;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The visible part of the scrollable area, in the page's units.
     */
    private final Rect _viewport;

    /**
     * Both start at 1, so children built before any setScalingFactor call get an unscaled page;
     * each child gets the values current when it is created. _scale also turns scroll offsets back
     * into page units in the scroll listener.
     */
    private float _scale = 1f;
    private float _minimumScale = 1f;

    /**
     * _children and _childBounds are parallel lists: entry i of one belongs to entry i of the
     * other, which updateChildrenInView relies on. Both are filled together in createChildren, and
     * a skipped child is added to neither.
     */
    private final List<IOverlayView> _children = new ArrayList<>();
    private final List<Rect> _childBounds = new ArrayList<>();
    /**
     * Lets createChildren add the child views to the scroll view once, even though several
     * lifecycle callbacks call it.
     */
    private boolean _childrenCreated = false;

    /**
     * The children's data, kept for as long as this view.
     */
    private final Map<Overlay, Object> _childData = new HashMap<>();
    /**
     * Passed to the overlay factory for each child, so a child can store and later get back its
     * data by its overlay model; a model with nothing stored gets null.
     */
    private final IOverlayDataStore _dataStore = new IOverlayDataStore() {
        @Override
        public Object retrieveDataForOverlay(Overlay model) {
            return _childData.get(model);
        }

        @Override
        public void storeDataForOverlay(Overlay model, Object data) {
            _childData.put(model, data);
        }
    };

    private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener() {
        @Override
        public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
            // The scroll offsets are scaled pixels.
            _viewport.offsetTo(Math.round(l / _scale), Math.round(t / _scale));
            // For example, at scale 2 an offset of l=300, t=50 moves the viewport to (150, 25)
            // with its size unchanged. Only while the frame is in view are the children re-sorted;
            // otherwise the viewport just moves, and onInView sorts against it later.
            if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                updateChildrenInView();
            }
        }
    };

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay,
                                      Orientation orientation, SignalFactory signalFactory) {
        // The factories and utils below are injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);

        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        // Without scrollable bounds for the orientation, both axes count as one chunk and the
        // content is just the frame's size.
        Rect scrollableBounds = orientation == Orientation.PORTRAIT
                ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
        // The viewport has the frame's size and starts at the top-left of the scrollable area.
        _viewport = new Rect(0, 0, bounds.width(), bounds.height());

        // One chunk is one viewport; an axis that may not scroll is one chunk long.
        float chunksX = overlay.allowHorizontalScroll && scrollableBounds != null
                ? (float) scrollableBounds.width() / bounds.width() : 1f;
        // For example, bounds 400 wide and scrollable bounds 1000 wide give chunksX 2.5; height
        // 300 and scrollable height 900 give chunksY 3.
        float chunksY = overlay.allowVerticalScroll && scrollableBounds != null
                ? (float) scrollableBounds.height() / bounds.height() : 1f;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        // Without snapping, scrolling can stop at any offset.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, bounds.width(), chunksX,
                bounds.height(), chunksY);
        // Pinch zoom and double-tap are off, so the scale only comes from setScalingFactor.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        // A scroll bar shows only on an axis that allows scrolling and whose overlay asks for
        // indicators.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        _scrollView.addScrollListener(_scrollListener);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                // Read before super.onInView changes the state, so entering is true only if the
                // frame was not already in view; repeated calls re-sort the children but do not
                // count another view.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                // The children must exist before they are sorted against the viewport; they get
                // onInView only through that sort.
                createChildren();
                updateChildrenInView();
                if (entering) {
                    _tracker.trackView();
                }
            }

            @Override
            public void onNear(int subpriority, WindowLocation location) {
                // Near, far and outside pass the frame's own subpriority and location to every
                // child unchanged, building the children first if needed.
                super.onNear(subpriority, location);
                createChildren();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onNear(subpriority, location);
                }
            }

            @Override
            public void onFar(int subpriority, WindowLocation location) {
                super.onFar(subpriority, location);
                createChildren();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFar(subpriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                createChildren();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // Exit-far, focus and unfocus reach only children already built; if no other event
                // came first, there are none.
                super.onExitFar();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            /**
             * The children report their own readiness.
             */
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };
    }

    /**
     * Builds the child overlays of the current orientation and places them in the scrollable area,
     * once.
     */
    private void createChildren() {
        if (_childrenCreated) {
            return;
        }
        _childrenCreated = true;

        // The orientation is fixed at construction, so only that orientation's children are ever
        // built here.
        List<Overlay> overlays = _orientation == Orientation.PORTRAIT
                ? _overlay.portraitChildren : _overlay.landscapeChildren;
        for (Overlay overlay : overlays) {
            IOverlayView child = _overlayFactory.contentForOverlay(
                    _scrollView.getContext(), _article, overlay, _dataStore, _orientation);
            // Overlays the factory cannot build are left out.
            if (child == null) {
                continue;
            }

            // Child bounds are in the same units as _viewport; they serve as layout margins here
            // and as the rectangles tested in updateChildrenInView.
            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
            layout.leftMargin = bounds.left;
            layout.topMargin = bounds.top;
            _scrollView.addView(child.getView(), layout);
            // A scalable child gets the frame's current scale, with force set and no visible
            // rectangle.
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_scale, _minimumScale, null, true);
            }

            if (child instanceof ITrackableOverlay) {
                ((ITrackableOverlay) child).getTracker().setParent(_tracker);
            }
            _children.add(child);
            _childBounds.add(bounds);
        }
    }

    /**
     * Puts the children inside the viewport in view and the others near, on the side where they
     * lie.
     */
    private void updateChildrenInView() {
        // Example: with viewport (0,0,400,300), a child at (500,0,700,300) does not intersect it.
        // Its right edge 700 is past the left edge 0, and its left edge 500 is at or past the
        // right edge 400, so it is NEAR_RIGHT. Rect.intersects ignores touching edges, so a child
        // whose left edge is 400 is also near. The horizontal sides are tested first, so a child
        // above and to the left is NEAR_LEFT.
        for (int i = 0; i < _children.size(); ++i) {
            IContentLifecycle childLifecycle = _children.get(i).getLifecycleDelegate();
            Rect bounds = _childBounds.get(i);
            boolean inView = Rect.intersects(bounds, _viewport);
            IContentLifecycle.LifecycleState state = childLifecycle.getLifecycleState();

            // The state checks skip calls that would repeat the current state, so a child that is
            // already near keeps its earlier side even if scrolling moves it elsewhere.
            if (inView && state != IContentLifecycle.LifecycleState.IN_VIEW) {
                childLifecycle.onInView();
            } else if (!inView && state != IContentLifecycle.LifecycleState.NEAR) {
                WindowLocation location;
                if (bounds.right <= _viewport.left) {
                    location = WindowLocation.NEAR_LEFT;
                } else if (bounds.left >= _viewport.right) {
                    location = WindowLocation.NEAR_RIGHT;
                } else if (bounds.bottom <= _viewport.top) {
                    location = WindowLocation.NEAR_UP;
                } else {
                    location = WindowLocation.NEAR_DOWN;
                }
                childLifecycle.onNear(location.getSubPriorityWithinWindow(), location);
            }
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public void setScalingFactor(float scale, float minimumScale, Rect visibleRectWhenScaled, boolean force) {
        // Keeps the scale for the scroll listener and for children built later, and passes all
        // four values to the scroll view.
        _scale = scale;
        _minimumScale = minimumScale;
        _scrollView.setScalingFactor(scale, minimumScale, visibleRectWhenScaled, force);
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRectWhenScaled, boolean force) {
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean succeeded = false;
        for (IOverlayView child : _children) {
            // The child's call comes first in the or, so it is never short-circuited and every
            // child is asked. The result is true if any child accepted, and false when there are
            // no children.
            succeeded = child.setLayerType(layerType) || succeeded;
        }
        return succeeded;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // This is the sum over built children only: it is 0 before createChildren runs, and the
        // scroll view itself is not counted.
        int totalMemory = 0;
        for (IOverlayView child : _children) {
            totalMemory += child.getMemoryEstimate(lifecycleState);
        }
        return totalMemory;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
