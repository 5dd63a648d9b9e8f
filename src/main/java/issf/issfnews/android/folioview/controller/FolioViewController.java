package issf.issfnews.android.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.analytics.AnalyticsFolioController;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.toc.TocListView;
import issf.issfnews.android.folioview.view.FolioDrawerLayout;
import issf.issfnews.android.folioview.view.FolioView;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.collection.SignalingArrayList;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.CollectionUtils;
import issf.issfnews.android.utils.DpsIterator;
import issf.issfnews.android.utils.concurrent.CalledFromWrongThreadException;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/** Root controller for a Folio view. */
public class FolioViewController implements ScrollView2D.ScrollListener {

    /**
     * Sizes _controllerAtWindowLocation, which is indexed by WindowLocation ordinals, so adding or
     * removing an enum constant resizes it automatically.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    /**
     * Injected fields stay package-private because the generated adapter in this package assigns
     * them directly; making them private breaks injection.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    NavigationController _navController;
    @Inject
    AnalyticsFolioController _analyticsFolioController;
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    MediaPlaybackManager _mediaManager;

    private Folio _folio = null;
    private Dimension _scaleHtmlArticlesToFillDimension;
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;
    private ScrollView2D _scrollView = null;
    private float _folioScale = 1;
    private boolean _activityPaused = false;
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(
                ChangeSignalMessage<ScrollPosition> changeMessage) {
            handleScrollPositionChange(changeMessage);

        }
    };

    /**
     * Ignored once onDestroy has set _folio to null, and ignored for activities other than
     * FolioActivity.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity && _folio != null) {
                _activityPaused = true;
            }
        }
    };

    /**
     * Only the most recent change made while paused is replayed, so its old value is compared
     * against its new value, not against the position before the pause.
     */
    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity && _folio != null) {
                _activityPaused = false;
                if (_scrollChangeWhilePaused != null) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    /**
     * Removes the handlers registered in initializeViews; the scroll position handler is removed
     * separately in onDestroy.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(
                        _activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(
                        _activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(
                        _activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(
                        _updateContentLifecycleHandler);
            }
        }
    };
    
    private final WindowSize _remainingWindowSize = new WindowSize();
    private boolean _needsLifecycleWindowUpdate = false;
    // An array indexed by WindowLocation ordinals to determine which
    // WindowLocations contain content with lifecycle windows
    private final ArticleViewController[] _controllerAtWindowLocation = 
            new ArticleViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Fired on memory invalidation; reads _folio, so it has to be removed before _folio can be
     * null.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void empty) {
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    /** Flag controlling whether we fit html articles to the screen. */
    private final boolean _scaleHtmlArticlesToFill;
    /** Map of article index to controller for loaded articles only */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    /** Map of article index to controller for unloaded articles that have
     * previously been loaded.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;
    private final FolioView _folioView;

    /**
     * Throws IllegalArgumentException for a null folio or context; nothing is built until both are
     * checked.
     */
    FolioViewController(Folio folio, Context context) {        
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Inject our members.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;
        
        // Reads _settingsService, so this has to stay after the injection call above.
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout
                .findViewById(R.id.toc_list_view);
        _folioView = (FolioView) _drawerLayout
                .findViewById(R.id.folio_view);

        // The scroll view needs the real available size, so all view setup waits for the first
        // size change instead of running here.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                initializeViews(width, height);                
            }
        });

        // Paired with the removal in onDestroy; without it a destroyed controller would keep
        // reacting to folio scrolls.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Only the first call builds the scroll view and registers listeners; later size changes, such
     * as after rotation, only log and do not relayout.
     */
    private void initializeViews(int width, int height) {
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView
                    .setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            // Index 0 keeps the scroll view beneath the other children of the folio view, such as
            // overlays.
            _folioView.addView(_scrollView, 0);

            layoutFolioScrollView(width, height);

            // A right-bound folio starts at its last article. Either branch needs at least one
            // article, because get throws on an empty list.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                if (_folio.isRightBinding()) {
                    Article article = _folio.getArticles().get(
                            _folio.getArticles().size() - 1);
                    _navController.setFolioPosition(article);
                } else {
                    Article article = _folio.getArticles().get(0);
                    _navController.setFolioPosition(article);
                }
            } else {
                scrollToCurrentPosition();
            }

            // Add signal listeners
            _activityLifecycleService.getActivityPausedSignal().add(
                    _activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(
                    _activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(
                    _activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(
                    _updateContentLifecycleHandler);
            // Called after the handlers above are registered, so the first lifecycle pass runs
            // with them in place.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                    "Rotation yuck: Reinitializing FolioViewController. This isn't "
                    + "officially supported and may cause problems.");
        }

    }

    /**
     * React to scroll position changes
     * 
     * @param changeMessage
     */
    private void handleScrollPositionChange(
            ChangeSignalMessage<ScrollPosition> changeMessage) {
        // Do not update our view while the activity is paused; the change is
        // replayed once the activity has resumed.
        if (_activityPaused) {
            // Overwrites any earlier pending change; the post-resume handler replays it.
            _scrollChangeWhilePaused = changeMessage;
        } else {
            ScrollPosition oldValue = changeMessage.getOldValue();
            ScrollPosition newValue = changeMessage.getNewValue();
            // check to see if the first or last articles have changed
            if (oldValue.getFirstIndex() != newValue.getFirstIndex()
                    || oldValue.getLastIndex() != newValue.getLastIndex()) {
                // Visibility is refreshed only when the first or last on-screen index moves, not
                // on every pixel scroll.
                handleImmediateVisibilityChange(newValue);
            }
            // Only a focus change invalidates lifecycle windows and media focus.
            if (oldValue.getFocusIndex() != newValue.getFocusIndex()) {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Scroll to the new current position if the source of the change
            // wasn't this instance.
            if (changeMessage.getSender() != this) {
                // Changes from onScrollChanged carry this as sender and skip this branch, so a
                // user drag is never snapped back to the model position. finishAnimation stops any
                // running fling before the jump.
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Layout the ScrollView2D
     * 
     * @param availableWidth
     *            Available width provided to folio_view fragment
     * @param availableHeight
     *            Available height provided to folio_view fragment
     */
    private void layoutFolioScrollView(int availableWidth, int availableHeight) {
        // With ScaleHtmlArticlesToFill the folio takes the available size exactly and the scale
        // stays 1. Otherwise it fits the folio size into the available area, capped by
        // ScaleUpFoliosMaximum.
        Dimension dimension;
        if (_scaleHtmlArticlesToFill) {
            _scaleHtmlArticlesToFillDimension = new Dimension(availableWidth,
                    availableHeight);
            dimension = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        int unscaledWidth = dimension.width;
        int unscaledHeight = dimension.height;

        float scaleUpMaximum = getScaleUpFoliosMaximum();

        float widthScale = availableWidth / (float) dimension.width;
        float heightScale = availableHeight / (float) dimension.height;

        // For a 1536x2048 area and a 768x1024 folio, both ratios are 2.0. With the default maximum
        // of 1.0 the scale is 1.0; with a maximum of 3.0 it is 2.0. Ratios below 1 always shrink
        // the folio, because the cap is never below 1.
        _folioScale = _scaleHtmlArticlesToFill ? 1 : Math.min(Math.min(
                widthScale, heightScale), scaleUpMaximum);
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // Scaled pixel size of the scroll view, for example round(2.0 * 768) = 1536.
        int width = Math.round(_folioScale * dimension.width);
        int height = Math.round(_folioScale * dimension.height);

        _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0,
                width, height), true);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width,
                height, Gravity.CENTER);

        _scrollView.setLayoutParams(layout);

        SignalingArrayList<Article> articles = _folio.getArticles();

        int numOfArticles = articles.size();

        // Scrollable content is given in unscaled units: numOfArticles columns, each unscaledWidth
        // wide, with snapping on the horizontal axis only.
        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                unscaledWidth,
                numOfArticles,
                unscaledHeight, 1.0f);
    }

    /**
     * A missing setting means false.
     */
    private boolean getScaleHtmlArticlesToFill() {
        Boolean scaleHtmlArticlesToFill = _settingsService
                .getBoolean("ScaleHtmlArticlesToFill");
        return scaleHtmlArticlesToFill == null ? false
                : scaleHtmlArticlesToFill.booleanValue();
    }

    /** Get the maximum scale up factor for folio image anchor dimensions. */
    private float getScaleUpFoliosMaximum() {
        Float scaleUpFoliosMax = _settingsService
                .getFloat("ScaleUpFoliosMaximum");
        if (scaleUpFoliosMax == null)
            scaleUpFoliosMax = 1.0f;
        return Math.max(1.0f, scaleUpFoliosMax);
    }

    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        int currentLeftChunkIndex = _scrollView
                .getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int currentRightChunkIndex = _scrollView
                .getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        int currentCenter = _folio.getScrollPosition().getFocusIndex();

        // Keep the current focus unless the viewport lies entirely on one
        // side of it.
        int currentFocusIndex = currentCenter;
        // Focus 3 with chunks 4..5 moves focus to 4; chunks 1..2 move it to 2; chunks 2..4 or 3..3
        // keep 3.
        if (currentLeftChunkIndex >= currentCenter
                && currentRightChunkIndex > currentCenter) {
            currentFocusIndex = currentLeftChunkIndex;
        } else if (currentLeftChunkIndex < currentCenter
                && currentRightChunkIndex <= currentCenter) {
            currentFocusIndex = currentRightChunkIndex;
        }

        // l is the horizontal scroll offset reported by the scroll view.
        ScrollPosition newScrollPosition = new ScrollPosition(l,
                currentLeftChunkIndex, currentRightChunkIndex,
                currentFocusIndex);


        // The scrollPosition has been changed by the user using the scroll view
        // so set the model position (pass 'this' as the sender to avoid
        // disruptive updates to the view)
        _folio.setScrollPosition(newScrollPosition, this, false);
    }

    /**
     * @return the View associated with this controller.
     */
    public View getView() {
        return _drawerLayout;
    }

    /**
     * Nulls _folio so that later pause and resume signals become no-ops.
     */
    public void onDestroy() {
        // End signal listeners.
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }
        // findViewById may return null, so the final field can still be null.
        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // Disable all loaded article controllers.
        SparseArray<ArticleViewController> loadedArticleControllersCopy = _loadedArticleControllers
                .clone();
        for (int i = 0; i < loadedArticleControllersCopy.size(); i++) {
            disableArticleController(loadedArticleControllersCopy.valueAt(i));
        }
        loadedArticleControllersCopy.clear();
    
        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Moves a controller from the loaded map to the unloaded map, so an index is in at most one of
     * the two. Throws if the index is not loaded or already has an unloaded controller.
     */
    private void disableArticleController(ArticleViewController controller) {
        controller.removeContentAndDisableController();
        int index = controller.getIndex();
        if (_loadedArticleControllers.get(index) == null) {
            throw new IllegalStateException(
                    "Cannot remove article at index "
                            + index
                            + ". Controller not found.");
        } else {
            _loadedArticleControllers.remove(index);
            if (_unloadedArticleControllers.get(index) == null) {
                _unloadedArticleControllers.put(index, controller);
            } else {
                throw new IllegalStateException(
                        "We already created a controller for article with index "
                                + index);
            }
        }
    }

    /**
     * Returns the loaded controller for the index. Otherwise it re-enables a previously unloaded
     * one, or else creates one and adds its view. Either of the last two ends up in
     * _loadedArticleControllers.
     */
    private ArticleViewController getArticleController(Article article,
            int articleIndex, int distanceFromFocusArticle,
            boolean isFocusArticle) {

        ArticleViewController controller = _loadedArticleControllers
                .get(articleIndex);
        if (controller == null) {
            controller = _unloadedArticleControllers.get(articleIndex);
            if (controller == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                        "Creating article controller (%d): %s", articleIndex,
                        article.getId());

                controller = _controllerFactory.createArticleController(
                        article,
                        articleIndex,
                        _context, distanceFromFocusArticle, isFocusArticle,
                        _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension
                                : null);

                Dimension dimension = _folioViewUtils
                        .getCurrentFolioDimensions(_folio);

                RelativeLayout.LayoutParams layoutParams;
                if (_scaleHtmlArticlesToFill) {
                    layoutParams = new RelativeLayout.LayoutParams(
                            _scaleHtmlArticlesToFillDimension.width,
                            _scaleHtmlArticlesToFillDimension.height);
                    // Articles sit side by side in unscaled units; index 3 with width 768 gets
                    // leftMargin 2304.
                    layoutParams.leftMargin = articleIndex
                            * _scaleHtmlArticlesToFillDimension.width;
                } else {
                    layoutParams = new RelativeLayout.LayoutParams(
                            dimension.width, dimension.height);
                    layoutParams.leftMargin = articleIndex * dimension.width;
                }

                // The view id is the article index.
                controller.getView().setId(articleIndex);
                _scrollView.addView(controller.getView(), layoutParams);
                updateFlattenedArticlePosition(controller,
                        distanceFromFocusArticle);
            } else {
                // Re-enable a previously unloaded controller.
                _unloadedArticleControllers.remove(articleIndex);
                // A reused controller was created with an older distance, so the current distance
                // is set explicitly here.
                controller.enableController();
                updateFlattenedArticlePosition(controller,
                        distanceFromFocusArticle);
                controller.setDistanceFromFocusArticle(
                        distanceFromFocusArticle,
                        isFocusArticle);
            }
            _loadedArticleControllers.put(articleIndex, controller);
        } else {
            updateFlattenedArticlePosition(controller,
                    distanceFromFocusArticle);
        }
        return controller;
    }

    /**
     * If the current article is being scrolled past then set the flattened
     * position to the last or first position so the correct article view is
     * updated when controllers are turned on and off.
     * 
     */
    private void updateFlattenedArticlePosition(
            ArticleViewController controller, int distanceFromFocusArticle) {
        // Horizontal articles left of the focus are positioned at their last page and those right
        // of it at their first, so scrolling into them lands on the adjacent edge. The focus
        // article and other layouts are untouched.
        if (distanceFromFocusArticle != 0) {
            Article article = controller.getArticle();
            if (distanceFromFocusArticle < 0
                    && _folioViewUtils
                    .getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(
                        article, NavigationController.ArticleBoundary.LAST);
            } else if (distanceFromFocusArticle > 0
                    && _folioViewUtils
                    .getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(
                        article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    /**
     * Scroll to the layout and model's current position. If the layout position
     * matches the current position, no change will occur.
     */
    private void scrollToCurrentPosition() {
        // Target x is folio width times focus index, for example 768 * 4 = 3072.
        Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int scrollViewScrollX = dimension.width;
        _scrollView.scrollToScaledPosition(scrollViewScrollX
                * _folio.getScrollPosition().getFocusIndex(), 0);
    }

    private void handleImmediateVisibilityChange(ScrollPosition scrollPosition) {
        // Only the articles currently on screen are marked immediately visible.
        Set<Integer> tempWindowSet = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();
        // Every on-screen article gets a controller here, creating one if needed.
        for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition
                .getLastIndex(); i++) {
            Article article = _folio.getArticles().get(i);
            int distanceFromFocusArticle = i - scrollPosition.getFocusIndex();
            ArticleViewController controller = getArticleController(article, i,
                    distanceFromFocusArticle, distanceFromFocusArticle == 0);
            controller.setImmediateVisibility(true);
            // remove from hashset because it is already set visible
            tempWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);
        }
        // iterate through remaining set to set onscreen to false
        for (Integer index : tempWindowSet) {
            // _loadedArticleControllers should be a superset of
            // _lastVisibleWindowSet
            ArticleViewController controller = _loadedArticleControllers
                    .get(index);
            // A controller may have been disabled by a lifecycle pass since it was marked visible,
            // so it can be missing here.
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }
    
    
    /**
     * Assigns window locations outward from the focus, disables controllers that get none, and
     * sets each location's lifecycle state. Must run on the main thread.
     */
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException(
                    "Must update content windows on the ui thread");
        }

        // A request during an active pass, including one triggered from within this method, is
        // deferred through the flag and rerun after endMemoryPass.
        if (_memoryManager.isMemoryPassActive()) {
            // If an update needs to be performed during the memory pass,
            // then set a flag so that we can update again when the pass
            // completes.
            _needsLifecycleWindowUpdate = true;
            return;
        } else {
            _memoryManager.startMemoryPass();
        }

        // Reset our set of remaining window locations that we can assign
        // a lifecycle state to beginning from the center of the folio view.
        // Also reset the priority array, discard any old entries.
        _remainingWindowSize.setLocationsToInitialValues();
        
        // Stale entries would trip the duplicate-location check below.
        for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
            _controllerAtWindowLocation[i] = null;
        }
        
        // Controllers that are currently loaded (candidates for disabling)
        // and controllers that receive a lifecycle window in this pass.
        Set<ArticleViewController> controllersToRemoveFrom =
                CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
        Set<ArticleViewController> controllersWithLifecycleWindows =
                new HashSet<ArticleViewController>();

        // Start with the article in the focus position of the scroll
        // position and iterate outwards until the end of the folio or
        // until we can't fit any of it anywhere inside our lifecycle priority
        // array.
        SignalingArrayList<Article> articles = _folio.getArticles();
        int focusIndex = scrollPosition.getFocusIndex();
        // Track how far the traversal has reached on each side. The stop checks use them to tell
        // whether that side still has articles left.
        int highestArticleIndex = focusIndex, lowestArticleIndex = focusIndex;
        DpsIterator<Article> articleIterator = new DpsIterator<Article>(
            articles,
            focusIndex,
            // Give high index articles higher priority
            DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
            false);

        while (articleIterator.hasNext()) {
            // Read before next(), so it names the article about to be returned.
            int articleIndex = articleIterator.getIndexOfNextItem();
            if (articleIndex > focusIndex) {
                highestArticleIndex = articleIndex;
            } else if (articleIndex < focusIndex) {
                lowestArticleIndex = articleIndex;
            }
            
            Article article = articleIterator.next();
            int distanceFromFocusArticle;
            // A side with no free locations is skipped, but iteration continues so the other side
            // can still be filled.
            if ((articleIndex > focusIndex
                    && !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                    || (articleIndex < focusIndex
                    && !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                continue;            
            }

            if (_folio.isRightBinding()) {
                // With 10 articles, index 2 and focus 3, this gives 10 - 2 - 1 - 3 = 4.
                distanceFromFocusArticle =
                        articles.size()-article.getIndex() - 1
                        - focusIndex;                
            } else {
                distanceFromFocusArticle = article.getIndex() - focusIndex;
            }
            boolean isFocusArticle = distanceFromFocusArticle == 0;

            ArticleViewController controller = getArticleController(
                    article, articleIndex,distanceFromFocusArticle,
                    isFocusArticle);
            controllersToRemoveFrom.remove(controller);

            // The focus article may take any remaining location, plus IN_VIEW at the centre. Side
            // articles take only their own side.
            WindowSize controllerWindowSize = controller.getWindowSize();
            if (articleIndex == focusIndex) {
                // The focus article gets priority to be at the center of the
                // view.
                controllerWindowSize.copyEnabledWindowLocations(
                        _remainingWindowSize);
                controllerWindowSize.setCenterLocation(
                        WindowLocation.IN_VIEW);
            } else if (articleIndex > focusIndex) {
                // Articles on the right of the focus get the remaining
                // right side window locations.
                controllerWindowSize.copyEnabledRightWindowLocations(
                        _remainingWindowSize);
            } else {
                // Articles on the left of the focus get the remaining
                // left side window locations.
                controllerWindowSize.copyEnabledLeftWindowLocations(
                        _remainingWindowSize);
            }
          
            // Set the window locations on the controller so that it
            // has its own record of what area it is contained in.
            controller.updateWindowSize(controllerWindowSize);
            // Remove the content bounded by this controller's window location
            // from the remaining window locations that can be used to bind
            // content with.
            _remainingWindowSize.disableFrom(controllerWindowSize);

            // Fill in our content-lifecycle-window hierarchy with this
            // controller
            for (WindowLocation bindingLocation : WindowLocation.values()) {
                if (controllerWindowSize.get(bindingLocation)) {
                    int ordinal = bindingLocation.ordinal();
                    // Each location holds at most one controller; disableFrom above should make a
                    // second claim impossible.
                    if (_controllerAtWindowLocation[ordinal] != null) {
                        throw new IllegalStateException(
                                "Article controller was not null at location " +
                                bindingLocation);
                    } else {                    
                        _controllerAtWindowLocation[ordinal] = controller;
                        controllersWithLifecycleWindows.add(controller);
                    }
                }
            }
            
            // See if we have any more window locations to populate in the
            // lifecycle priority hierarchy for this location of the viewport.
            // If not then stop iterating.
            if (articleIndex == focusIndex) {
                // Stop iterating completely if no window location is left.
                if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                    break;
                }
            } else if (articleIndex > focusIndex) {
                // If we've passed the center of the viewport, stop iterating
                // if we can't fit any other content relative to the viewport
                // to the right or left.
                if (!_remainingWindowSize.containsEnabledRightSideWindowLocation()
                        && (lowestArticleIndex <= 0
                            || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                    break;
                }
            } else {
                // Stop iterating once we can't fit content to the left side
                // of the viewport. If we know there were previous articles that
                // couldn't fit on the right, then we know that articles
                // to the right of _this_ position can't fit either.
                if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()
                        && (highestArticleIndex >= articles.size() - 1
                            || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
                    break;
                }
            }
        }
        
        // Disable controllers that did not receive a lifecycle window.
        for (ArticleViewController controller : controllersToRemoveFrom) {
            disableArticleController(controller);
        }

        // Every controller is told that an update is starting before any of them gets a new
        // distance or lifecycle state.
        for (ArticleViewController controller : controllersWithLifecycleWindows) {
            controller.onLifecycleUpdateStarting();
        }
        
        for (ArticleViewController controller : controllersWithLifecycleWindows) {            
            int distanceFromFocusArticle =
                    controller.getIndex() - focusIndex;
            boolean isFocusArticle = distanceFromFocusArticle == 0;
            controller.setDistanceFromFocusArticle(
                    distanceFromFocusArticle,
                    isFocusArticle);
            // Only the focus article keeps its current article scale.
            if (!isFocusArticle) {
                controller.setArticleScaleToDefault();
            }
        }
        
        // Calculate memory estimates for all content and its lifecycle windows.
        // Stop adding estimates for content as soon as all windows cannot
        // be accommodated fully.  This should not include any content at
        // window locations lower than the first location where all windows
        // did not fit.
        int firstFarLocation = 0;
        // Ordinal order is priority order. At the first location whose memory estimate fails, that
        // location and every later one get FAR.
        for (; firstFarLocation < WINDOW_LOCATION_LENGTH; firstFarLocation++) {
            ArticleViewController controller = 
                    _controllerAtWindowLocation[firstFarLocation];
            // With 6 locations and a failure at index 3, locations 0 to 2 get their own state and
            // 3 to 5 get FAR. If nothing fails, no location gets FAR.
            if (controller != null) {
                // We have the first controller in the window location priority
                if (!controller.addMemoryEstimate(
                        WindowLocation.values()[firstFarLocation])) {
                    DpsLog.w(DpsLogCategory.MEMORY,
                            "Unable to fit all content within the memory " +
                            "estimates. Setting FAR on all remaining content " +
                            "starting with window location %s",
                            WindowLocation.values()[firstFarLocation]);
                    break;
                }
            }
        }
        
        for (int i = firstFarLocation; i < WINDOW_LOCATION_LENGTH; i++) {
            if (_controllerAtWindowLocation[i] != null) {
                _controllerAtWindowLocation[i].setContentLifecycle(
                        WindowLocation.values()[i],
                        IContentLifecycle.LifecycleState.FAR);
            }            
        }
        
        for (int i = 0; i < firstFarLocation; i++) {
            if (_controllerAtWindowLocation[i] != null) {
                WindowLocation location = WindowLocation.values()[i];
                _controllerAtWindowLocation[i].setContentLifecycle(
                        location, location.getLifecycleState());
            }            
        }

        // The pass must end before the rerun, or the recursive call would see an active pass and
        // only set the flag again.
        _memoryManager.endMemoryPass();
        // In case lifecycle windows changed during memory pass of the
        // actual lifecycle update, redo the lifecycle update.        
        if (_needsLifecycleWindowUpdate) {
            _needsLifecycleWindowUpdate = false;
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                    "Lifecycle windows changed during current lifecycle window " +
                            "update. Changing windows again.");
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    }
}
