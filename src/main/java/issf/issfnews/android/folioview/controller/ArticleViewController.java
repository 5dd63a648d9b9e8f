package issf.issfnews.android.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.folioview.view.ArticleInfoView;
import issf.issfnews.android.folioview.view.ArticleView;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Owns one article's view. An info placeholder is shown until the article manifest loads and tiles
 * exist, then replaced by a content controller. Lifecycle, visibility and memory calls are no-ops
 * until that controller exists.
 */
public class ArticleViewController
{
    /** View factory */
    @Inject
    ViewFactory _viewFactory;

    /** View controller factory */
    @Inject
    ViewControllerFactory _controllerFactory;

    /** Folio view utilities */
    @Inject
    FolioViewUtils _folioViewUtils;

    /** Thread utilities */
    @Inject
    ThreadUtils _threadUtils;

    /** Memory manager */
    @Inject
    MemoryManager _memoryManager;

    /** Navigation controller */
    @Inject
    NavigationController _navController;

    /** The article being controlled by this controller */
    private Article _article = null;

    /** The article's index within its folio */
    private int _index = -1;

    /** The Android context in which this controller exists */
    private Context _context = null;

    /**
     * The controller which manages the article content view (provided when displaying the article
     * view).
     */
    private ArticleContentViewController _contentController = null;

    /** The article view object that this controller uses to display the article (or article
     * information view) */
    private final ArticleView _articleView;
    
    /** The article info view used to display information of the article */
    private ArticleInfoView _articleInfoView;

    /** Distance from the focus article */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /** Indicates whether this article is visible */
    private boolean _visibleToUser = false;
    
    /** Dimension to which HTML articles are scaled to fill */
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    
    /** The window size of the article */
    private WindowSize _windowSize = new WindowSize();
    
    /** The scale of the article's content */
    private float _scale = 1.0f;

    /**
     * Constructs an article view controller that manages the article for the given index
     *
     * @param article - the article that is to be controlled
     * @param index - the index of the article within its folio
     * @param context - the Android context
     * @param distanceFromFocusArticle - the user's distance from the focus article (the center of
     * the current animation when in horizontal layout)
     * @param visibleToUser - whether this article is visible
     * @param scale - the content scale
     * @param scaleHtmlArticlesToFillDimension - the dimension HTML articles are scaled to fill
     */
    ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension)
    {
        // Checked before injection so a bad call fails before any dependency is touched.
        if ((null == article) || (null == context))
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Must run before _viewFactory is used below; the @Inject fields stay null until then.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;

        // Set the initial state of the properties
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        // Create the view for this controller
        _articleView = _viewFactory.createArticleView(_context);

        this.initContentViews();
    }

    private void initContentViews()
    {
        // Sampled once so the recheck after handler registration can tell whether the manifest
        // loaded in between.
        boolean contentsAvailable = _article.isArticleManifestLoaded();
        if (contentsAvailable)
        {
            this.displayArticleContent();
        }
        
        // reset right-binding position
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
                && _article.getFolio().isRightBinding())
        {
            this.resetRightBindingPositionToBeginning();
        }

        this.addSignalHandlers();

        // recheck availability after adding signal handlers to avoid missing them
        if (!contentsAvailable && _article.isArticleManifestLoaded())
        {
            // If the handler also fires, displayArticleContent runs twice; once a controller
            // exists, the second call only updates it.
            this.displayArticleContent();
        }

        synchronized(this)
        {
            // Shares the lock with the creation block in displayArticleContent, so the placeholder
            // is never added after a content controller has replaced it.
            if (!_article.isArticleManifestLoaded() && (null == _contentController))
            {
                // since the article manifest is still not yet loaded, we can't make a
                // content view for this given article, but we still need to display some graphical
                // information about the article
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the layout params of the XML root are not
                // applied; the view is attached by addView below.
                _articleInfoView = (ArticleInfoView) inflater.inflate(
                        R.layout.article_info, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }

    private void addSignalHandlers()
    {
        // Add a handler to be notified whenever the article's observable properties change
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers()
    {
        _article.getChangedSignal().remove(_changeHandler);
    }
    
    /**
     * Reset right-binding article's scroll position to beginning
     */
    private void resetRightBindingPositionToBeginning()
    {
        // Only a right-binding folio in horizontal layout starts at the LAST boundary; all other
        // cases, including vertical right-binding, use FIRST.
        _navController.setArticlePosition(_article,
                (_article.getFolio().isRightBinding()
                    && (_folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL))
                ? NavigationController.ArticleBoundary.LAST
                : NavigationController.ArticleBoundary.FIRST);
    }

    /**
     * Updates the article content; posted to the UI thread.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable()
    {
        // Posted to the UI thread because it changes the view hierarchy; the memory manager is
        // told afterwards so its windows reflect the new controller.
        @Override
        public void run()
        {
            displayArticleContent();

            // Notify the memory manager that the lifecycle windows are no longer valid
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Three outcomes: update an existing controller, create one once tiles are available, or do
     * nothing while tiles are null, leaving the placeholder shown.
     */
    void displayArticleContent()
    {
        // if the content was already retrieved, update the content
        if (null != _contentController)
        {
            _contentController.updateContent();
        }
        // the article tiles are available, so display the contents
        else if (null != _folioViewUtils.getCurrentArticleTiles(_article))
        {
            synchronized(this)
            {
                // remove the previous information in the view (if still present)
                if (_articleInfoView != null)
                {
                    // Clears every child of the article view, not only the placeholder, before the
                    // content view is added.
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }
                // Built from the latest stored distance, visibility, scale and fill dimension so
                // it starts in the current state.
                _contentController = _controllerFactory.createArticleContentController(_article,
                        _context, _distanceFromFocusArticle, _visibleToUser, _scale,
                        _scaleHtmlArticlesToFillDimension);
                View contentView = _contentController.getView();
                _articleView.addView(contentView);
            }
        }
    }

    /** Signal handler to respond to events when article is loaded */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler
    = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> property : changes)
            {
                // Matched by exact property name; only the first such change in a batch is acted
                // on, as break skips the rest.
                if (property.getPropertyName().equals("isArticleManifestLoaded"))
                {
                    // recreate the view with contents
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                            "Article (%s) manifest is loaded", property.getChangedObject());
                    
                    // reset right-binding position
                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
                            && _article.getFolio().isRightBinding())
                    {
                        resetRightBindingPositionToBeginning();
                    }
                    
                    // View work is posted to the UI thread rather than done inside the dispatch.
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    break;
                }
            }
        }
    };

    /**
     * Accessor for the article associated with this controller.
     *
     * @return the article associated with this controller
     */
    public Article getArticle()
    {
        return _article;
    }

    /**
     * Immediately removes any content associated with the article managed by this controller.
     */
    public void removeContentAndDisableController()
    {
        // Remove subscription to events on article
        this.removeSignalHandlers();

        // Delegate the removal to the view controller of the article content
        if (null != _contentController)
        {
            // The placeholder info view, if present, stays attached.
            _contentController.removeContentAndDisableController();
        }
    }

    /**
     * Re-subscribes to article changes and displays the article content again.
     */
    public void enableController()
    {
        // Re-subscribes before displaying, so a manifest load arriving during enable is still
        // handled; content is shown before the content controller is re-enabled.
        this.addSignalHandlers();
        this.displayArticleContent();

        if (null != _contentController)
        {
            _contentController.enableController();
        }
    }

    /**
     * Updates the distance from the focus article. The view controller
     * needs this information so it can unload itself if the user gets too far away.
     *
     * @param distanceFromFocusArticle - the user's current distance from the focus article (the
     * center of the current swipe animation in horizontal layout)
     * @param visibleToUser - whether this article is visible
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser)
    {
        // Stored even with no content controller, so a controller created later starts with these
        // values.
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        // If needed, forward the info to the view controller for the article's contents
        if (null != _contentController)
        {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, _visibleToUser);
        }
        
        // Otherwise forward it to the article info view
        else if (_articleInfoView != null)
        {
        	// The info view receives only the distance, not visibility.
        	_articleInfoView.setDistanceFromFocusArticle(_distanceFromFocusArticle);
        }
    }

    /**
     * Unlike setDistanceFromFocusArticle, nothing is forwarded when the value is unchanged, and
     * the info view is never told.
     */
    void setImmediateVisibility(boolean visibleToUser)
    {
        // Only act when the visibility actually changes.
        if (_visibleToUser != visibleToUser)
        {
            _visibleToUser = visibleToUser;

            if (null != _contentController)
            {
                _contentController.setImmediateVisibility(_visibleToUser);
            }
        }
    }

    /**
     * Returns this controller's view.
     */
    public View getView()
    {
        return _articleView;
    }

    /**
     * @return the index
     */
    int getIndex()
    {
        return _index;
    }

    void onLifecycleUpdateStarting()
    {
        if (null != _contentController)
        {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    /**
     * Passes the given WindowSize along to the content controller. Without a content controller,
     * a vertical slice of the window size is consumed.
     *
     * @param windowSize - a pass-by-reference object that emulates the behavior of an 'out'
     * parameter.
     */
    void updateWindowSize(WindowSize windowSize)
    {
        if (null == _contentController)
        {
            // No content controller; consume a vertical slice.
            windowSize.consumeVerticalSlice();
        }
        else
        {
            _contentController.updateWindowSize(windowSize);
        }
    }

    /**
     * Returns this controller's own WindowSize, which this class never modifies; updateWindowSize
     * works on the caller's object instead.
     */
    WindowSize getWindowSize()
    {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation windowLocation)
    {
        // With no content controller there is nothing to estimate, and true is returned.
        return (null == _contentController) ? true
                : _contentController.addMemoryEstimate(windowLocation);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState
            requestedState)
    {
        // Ignored until a content controller exists; the placeholder has no lifecycle.
        if (null != _contentController)
        {
            _contentController.setContentLifecycle(windowLocation, requestedState);
        }
    }
    
    public void setArticleScaleToDefault()
    {
    	// No-op while only the placeholder is shown.
    	if(null != _contentController)
    	{
    		_contentController.setContentScaleToDefault();
    	}
    }
}
