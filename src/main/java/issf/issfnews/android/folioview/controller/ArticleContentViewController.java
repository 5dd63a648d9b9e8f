package issf.issfnews.android.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.AnalyticsFolioController;
import issf.issfnews.android.content.ContentFactory;
import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.IScalableContent;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.content.OnImmediateScreenChangeListener;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.overlays.IOverlayDataStore;
import issf.issfnews.android.content.overlays.IOverlayView;
import issf.issfnews.android.content.overlays.OverlayFactory;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HtmlAsset;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows one article's content: a view per tile (ContentFactory) and per tile overlay
 * (OverlayFactory), laid out at their article bounds in a scroll view that pages through the
 * article (vertically or horizontally, as the article's layout says; smooth-scrolling articles do
 * not settle on pages).
 *
 * Lifecycle: the folio controller hands this controller window locations around the article's
 * current page (updateWindowSize). Each location stands for one page; every content view takes
 * the best location among the pages it covers, and gets that location's lifecycle state, its
 * memory estimate counted first. Content left without a location leaves the windows (EXIT_FAR).
 * While the article is the focus article its in-view content is focused.
 *
 * The article's scroll position follows the page on screen, and the page follows positions set
 * by others (navigation). Use on the UI thread.
 */
public class ArticleContentViewController
{
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    AnalyticsFolioController _analyticsFolioController;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * One content view of the article and where it stands in the lifecycle.
     */
    private static class ContentItem
    {
        final IContent content;
        final int firstPage;
        final int lastPage;
        /** Location given by the current window assignment, null if none. */
        WindowLocation assignedLocation = null;
        /** Last state delivered, null before any. */
        IContentLifecycle.LifecycleState state = null;
        WindowLocation location = null;
        boolean focused = false;

        ContentItem(IContent content, int firstPage, int lastPage)
        {
            this.content = content;
            this.firstPage = firstPage;
            this.lastPage = lastPage;
        }
    }

    private final Article _article;
    private final Context _context;
    private final float _scale;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private final ScrollView2D _scrollView;

    private int _distanceFromFocusArticle;
    private boolean _enabled = true;

    /** The tiles the content was built from. */
    private List<Tile> _tiles = null;
    private final List<ContentItem> _items = new ArrayList<ContentItem>();
    private final Map<WindowLocation, List<ContentItem>> _itemsAtLocation =
        new EnumMap<WindowLocation, List<ContentItem>>(WindowLocation.class);

    private LayoutType _layout = LayoutType.VERTICAL;
    private Dimension _pageSize = null;
    private int _pageCount = 1;
    /** The page the current window assignment is centred on. */
    private int _centerPage = 0;

    /** Overlay state kept while the article's views come and go. */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
    private final IOverlayDataStore _overlayDataStore = new IOverlayDataStore()
    {
        @Override
        public Object retrieveDataForOverlay(Overlay model)
        {
            return _overlayData.get(model);
        }

        @Override
        public void storeDataForOverlay(Overlay model, Object data)
        {
            _overlayData.put(model, data);
        }
    };

    private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener()
    {
        @Override
        public void onScrollChanged(View v, int l, int t, int oldl, int oldt)
        {
            onPageScrolled(_layout == LayoutType.HORIZONTAL ? l : t);
        }
    };

    /** Follows article positions set by others, such as navigation. */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
        {
            @Override
            public void onDispatch(final ChangeSignalMessage<ScrollPosition> message)
            {
                if (message.getSender() == ArticleContentViewController.this)
                {
                    return;
                }
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (_enabled && (message.getNewValue() != null))
                        {
                            _scrollView.finishAnimation();
                            scrollToPage(message.getNewValue().getFocusIndex());
                        }
                    }
                });
            }
        };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle,
        boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.addScrollListener(_scrollListener);

        _article.getScrollPositionChangedSignal().add(_articlePositionHandler);
        buildContent();
    }

    // region Controller interface

    /**
     * The article's data changed (its manifest was loaded again): rebuilds the content if its
     * tiles are new.
     */
    void updateContent()
    {
        if (_enabled && (_folioViewUtils.getCurrentArticleTiles(_article) != _tiles))
        {
            clearContent();
            buildContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    View getView()
    {
        return _scrollView;
    }

    /**
     * Takes all content out of the lifecycle and drops its views; the controller stays idle until
     * enableController.
     */
    void removeContentAndDisableController()
    {
        _enabled = false;
        _article.getScrollPositionChangedSignal().remove(_articlePositionHandler);
        clearContent();
    }

    /**
     * Rebuilds the content of a disabled controller.
     */
    void enableController()
    {
        if (!_enabled)
        {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_articlePositionHandler);
            buildContent();
        }
    }

    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser)
    {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        updateFocus();
        if (_enabled && (distanceFromFocusArticle == 0))
        {
            reportFocusPage();
        }
    }

    /**
     * The article came onto the screen or left it: its on-screen content is told, so that it can
     * show something at once.
     */
    void setImmediateVisibility(boolean visibleToUser)
    {
        for (ContentItem item : _items)
        {
            if ((item.content instanceof OnImmediateScreenChangeListener)
                && (item.firstPage <= _centerPage) && (item.lastPage >= _centerPage))
            {
                if (visibleToUser)
                {
                    ((OnImmediateScreenChangeListener) item.content).onImmediateScreenEnter();
                }
                else
                {
                    ((OnImmediateScreenChangeListener) item.content).onImmediateScreenExit();
                }
            }
        }
    }

    /**
     * A lifecycle pass begins: content that got no window location leaves the windows first, so
     * that its memory is free before other content loads.
     */
    void onLifecycleUpdateStarting()
    {
        for (ContentItem item : _items)
        {
            if (item.assignedLocation == null)
            {
                exitFar(item);
            }
        }
    }

    /**
     * Takes from the window the locations this article's pages use, centred on the current page,
     * and assigns them to the content.
     *
     * @param windowSize in: the locations offered, with the article's centre location; out: the
     *        locations taken
     */
    void updateWindowSize(WindowSize windowSize)
    {
        _centerPage = getCurrentPage();
        final int[] range = new int[2];
        if (_layout == LayoutType.HORIZONTAL)
        {
            windowSize.unconsumeAroundHorizontalSlice(range, _centerPage, 0, _pageCount - 1);
        }
        else
        {
            windowSize.consumeVerticalSlice();
            windowSize.unconsumeAroundVerticalSlice(range, _centerPage, 0, _pageCount - 1);
        }

        _itemsAtLocation.clear();
        for (ContentItem item : _items)
        {
            item.assignedLocation = null;
        }

        final WindowLocation center = windowSize.getCenterLocation();
        // Locations in priority order, so each item keeps the first one that covers it.
        for (WindowLocation location : WindowLocation.values())
        {
            if (!windowSize.get(location))
            {
                continue;
            }
            final int page = pageAt(location, center);
            for (ContentItem item : _items)
            {
                if ((item.assignedLocation == null) && (item.firstPage <= page) && (item.lastPage >= page))
                {
                    item.assignedLocation = location;
                    List<ContentItem> items = _itemsAtLocation.get(location);
                    if (items == null)
                    {
                        items = new ArrayList<ContentItem>();
                        _itemsAtLocation.put(location, items);
                    }
                    items.add(item);
                }
            }
        }

        if (!windowSize.containsEnabledWindowLocation())
        {
            // No lifecycle update follows for an article left without locations.
            onLifecycleUpdateStarting();
        }
    }

    /**
     * Counts the memory of the content at the given location.
     *
     * @return false if it does not fit in the memory budget
     */
    boolean addMemoryEstimate(WindowLocation windowLocation)
    {
        final List<ContentItem> items = _itemsAtLocation.get(windowLocation);
        if (items != null)
        {
            for (ContentItem item : items)
            {
                if (!_memoryManager.addContent(item.content, windowLocation, windowLocation.getLifecycleState()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the content at the given location to the given state.
     */
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState requestedState)
    {
        final List<ContentItem> items = _itemsAtLocation.get(windowLocation);
        if (items == null)
        {
            return;
        }
        for (ContentItem item : items)
        {
            if ((item.state == requestedState) && (item.location == windowLocation))
            {
                continue;
            }
            final IContentLifecycle delegate = item.content.getLifecycleDelegate();
            final int subpriority = windowLocation.getSubPriorityWithinWindow();
            switch (requestedState)
            {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(subpriority, windowLocation);
                    break;
                case FAR:
                    delegate.onFar(subpriority, windowLocation);
                    break;
                case OUTSIDE:
                    delegate.onOutside();
                    break;
                case EXIT_FAR:
                default:
                    delegate.onExitFar();
                    break;
            }
            item.state = requestedState;
            item.location = windowLocation;
        }
        updateFocus();
    }

    void setContentScaleToDefault()
    {
        _scrollView.setScaleToDefault();
    }

    // endregion

    // region Content

    private void buildContent()
    {
        _tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        if (_tiles == null)
        {
            return;
        }

        _layout = _folioViewUtils.getCurrentArticleLayoutPolicy(_article);
        if (_layout == null)
        {
            _layout = LayoutType.VERTICAL;
        }
        final Dimension pageSize = (_scaleHtmlArticlesToFillDimension != null) ? _scaleHtmlArticlesToFillDimension
            : _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        // An unknown page size still pages by one pixel rather than dividing by zero.
        _pageSize = new Dimension(Math.max(1, pageSize.width), Math.max(1, pageSize.height));
        final boolean horizontal = _layout == LayoutType.HORIZONTAL;
        final Orientation orientation = _folioViewUtils.getCurrentOrientation();

        int contentWidth = _pageSize.width;
        int contentHeight = _pageSize.height;
        for (int i = 0; i < _tiles.size(); ++i)
        {
            final Tile tile = _tiles.get(i);
            final IContent content = _contentFactory.contentForTile(_article, tile, _context);
            if (content == null)
            {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No content for tile %d of article %s", i, _article.getId());
                continue;
            }
            final Rect bounds = tileBounds(tile, i, horizontal);
            addItem(content, bounds, horizontal);
            contentWidth = Math.max(contentWidth, bounds.right);
            contentHeight = Math.max(contentHeight, bounds.bottom);

            for (Overlay overlay : tile.overlays)
            {
                final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
                if (overlayBounds == null)
                {
                    continue;
                }
                final IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article,
                    overlay, _overlayDataStore, orientation);
                if (overlayView != null)
                {
                    addItem(overlayView, overlayBounds, horizontal);
                }
            }
        }

        final float chunksX = horizontal ? contentWidth / (float) _pageSize.width : 1f;
        final float chunksY = horizontal ? 1f : contentHeight / (float) _pageSize.height;
        _pageCount = Math.max(1, (int) Math.ceil((horizontal ? chunksX : chunksY) - 0.001f));

        final ScrollView2D.SnappingType snapping = _folioViewUtils.isCurrentArticleSmoothscrolling(_article)
            ? ScrollView2D.SnappingType.NONE
            : (horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY);
        _scrollView.setScalingFactor(_scale, _scale, new Rect(0, 0, Math.round(_pageSize.width * _scale),
            Math.round(_pageSize.height * _scale)), true);
        _scrollView.setDimensionsOfScrollableContent(snapping, _pageSize.width, chunksX,
            _pageSize.height, chunksY);
        scrollToPage(getCurrentPage());

        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Article %s: %d views, %d pages, %s", _article.getId(),
            _items.size(), _pageCount, _layout);
    }

    private void addItem(IContent content, Rect bounds, boolean horizontal)
    {
        final RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(content.getView(), params);
        if (content instanceof IScalableContent)
        {
            ((IScalableContent) content).setScalingFactor(_scale, _scale, null, true);
        }

        final int pageExtent = horizontal ? _pageSize.width : _pageSize.height;
        final int start = horizontal ? bounds.left : bounds.top;
        final int end = horizontal ? bounds.right : bounds.bottom;
        final int firstPage = Math.max(0, start / pageExtent);
        final int lastPage = Math.max(firstPage, (end - 1) / pageExtent);
        _items.add(new ContentItem(content, firstPage, lastPage));
    }

    /**
     * Takes every view out of the lifecycle and out of the scroll view.
     */
    private void clearContent()
    {
        for (ContentItem item : _items)
        {
            unfocus(item);
            exitFar(item);
            if (item.content instanceof HtmlAssetView)
            {
                ((HtmlAssetView) item.content).detachAnalyticsContentTracker();
            }
        }
        _items.clear();
        _itemsAtLocation.clear();
        ((ViewGroup) _scrollView.getContentView()).removeAllViews();
        _tiles = null;
    }

    /**
     * The tile's bounds in the article; a tile without bounds takes the page of its index (in
     * fill mode, HTML tiles always do).
     */
    private Rect tileBounds(Tile tile, int index, boolean horizontal)
    {
        final boolean fillPage = (_scaleHtmlArticlesToFillDimension != null) && (tile.content instanceof HtmlAsset);
        if ((tile.bounds != null) && !fillPage)
        {
            return new Rect(tile.bounds);
        }
        return horizontal
            ? new Rect(index * _pageSize.width, 0, (index + 1) * _pageSize.width, _pageSize.height)
            : new Rect(0, index * _pageSize.height, _pageSize.width, (index + 1) * _pageSize.height);
    }

    // endregion

    // region Lifecycle helpers

    private void exitFar(ContentItem item)
    {
        if ((item.state != null) && (item.state != IContentLifecycle.LifecycleState.EXIT_FAR))
        {
            unfocus(item);
            item.content.getLifecycleDelegate().onExitFar();
            item.state = IContentLifecycle.LifecycleState.EXIT_FAR;
            item.location = null;
        }
    }

    private void unfocus(ContentItem item)
    {
        if (item.focused)
        {
            item.content.getLifecycleDelegate().onUnfocus();
            item.focused = false;
        }
    }

    /**
     * Focuses the in-view content of the focus article and unfocuses the rest.
     */
    private void updateFocus()
    {
        final boolean focusArticle = _enabled && (_distanceFromFocusArticle == 0);
        for (ContentItem item : _items)
        {
            final boolean shouldFocus = focusArticle
                && (item.state == IContentLifecycle.LifecycleState.IN_VIEW);
            if (shouldFocus && !item.focused)
            {
                item.content.getLifecycleDelegate().onFocus();
                item.focused = true;
            }
            else if (!shouldFocus)
            {
                unfocus(item);
            }
        }
    }

    /**
     * The focus article reports its page to analytics, and its HTML view takes a pending named
     * anchor.
     */
    private void reportFocusPage()
    {
        final IContent pageContent = getPageContent(_centerPage);
        if (pageContent != null)
        {
            _analyticsFolioController.updateAnalyticsContentInformation(_article,
                pageContent instanceof HtmlAssetView, pageContent);
        }
        final String anchor = _article.getAndResetNamedAnchor();
        if (anchor != null)
        {
            for (ContentItem item : _items)
            {
                if (item.content instanceof HtmlAssetView)
                {
                    ((HtmlAssetView) item.content).navToNamedAnchor(anchor);
                    break;
                }
            }
        }
    }

    /**
     * @return the tile content (not an overlay) that covers the page
     */
    private IContent getPageContent(int page)
    {
        for (ContentItem item : _items)
        {
            if (!(item.content instanceof IOverlayView) && (item.firstPage <= page) && (item.lastPage >= page))
            {
                return item.content;
            }
        }
        return null;
    }

    // endregion

    // region Pages and positions

    /**
     * @return the page a window location stands for: vertical locations are pages above and below
     *         the current one, horizontal locations pages beside it
     */
    private int pageAt(WindowLocation location, WindowLocation center)
    {
        if ((center == null) || (location == center))
        {
            return _centerPage;
        }
        if (_layout == LayoutType.HORIZONTAL)
        {
            return _centerPage + location.getDistanceFromInView() - center.getDistanceFromInView();
        }
        return _centerPage + location.getDistanceFromInView();
    }

    private int getCurrentPage()
    {
        final ScrollPosition position = _article.getScrollPosition();
        final int page = (position == null) ? 0 : position.getFocusIndex();
        return Math.max(0, Math.min(_pageCount - 1, page));
    }

    private void scrollToPage(int page)
    {
        if (_pageSize == null)
        {
            return;
        }
        page = Math.max(0, Math.min(_pageCount - 1, page));
        if (_layout == LayoutType.HORIZONTAL)
        {
            _scrollView.scrollToScaledPosition(page * _pageSize.width, 0);
        }
        else
        {
            _scrollView.scrollToScaledPosition(0, page * _pageSize.height);
        }
    }

    /**
     * Keeps the article's scroll position on the pages in the viewport; a new focus page starts a
     * lifecycle pass around it.
     */
    private void onPageScrolled(int offset)
    {
        if (!_enabled)
        {
            return;
        }
        final boolean horizontal = _layout == LayoutType.HORIZONTAL;
        final int first = _scrollView.getChunkIndex(horizontal ? ScrollView2D.ViewportRegion.LEFT
            : ScrollView2D.ViewportRegion.TOP);
        final int last = _scrollView.getChunkIndex(horizontal ? ScrollView2D.ViewportRegion.RIGHT
            : ScrollView2D.ViewportRegion.BOTTOM);

        final ScrollPosition current = _article.getScrollPosition();
        final int currentFocus = (current == null) ? 0 : current.getFocusIndex();
        // The focus moves only once the viewport has left the focus page entirely.
        int focus = currentFocus;
        if ((first >= currentFocus) && (last > currentFocus))
        {
            focus = first;
        }
        else if ((first < currentFocus) && (last <= currentFocus))
        {
            focus = last;
        }

        final ScrollPosition position = new ScrollPosition(offset, first, last, focus);
        _article.setScrollPosition(position, this, false);
        if (focus != currentFocus)
        {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    // endregion
}
