package issf.issfnews.android.analytics.overlays;

import android.graphics.Rect;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.EngagementType;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.model.Article;

import javax.inject.Inject;

/**
 * This class is responsible for keeping track inner info of an Overlay.
 * This information is based on the Overlay.
 * Include a tree structure of the overlays: each overlay tracker knows its parent.
 * It is also responsible of sending trackX operations, and it ensures the overlay certain consistency
 * because it is able to differentiate an user initiated start trigger by an inner overlay, from a real user initiated start.
 */
public class OverlayTracker
{
    @Inject
    protected TrackerService _trackerService;
    @Inject
    FolioViewUtils _folioViewUtils;
    protected OverlayTracker            _parent;
    protected String                    _overlayName;
    protected OverlayType               _overlayType;
    protected int                       _stackIndex;
    protected int                       _screenIndex;
    protected boolean                   _ownTrackingEnabled;

    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType)
    {
        _overlayName = overlay.id;
        _overlayType = overlayType;
        // Own tracking is on by default. Turning it off silences this tracker's events, but
        // user-initiated starts still propagate to the parent.
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();
        // Injection must run before computeScreenIndex, which reads _folioViewUtils. Swapping
        // these two lines would dereference a null field.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _screenIndex = computeScreenIndex(overlay, article);
    }

    /**
     * Index of the screen that holds the overlay centre along the layout's scroll axis. For
     * example, vertical layout, height 1024, centerY 2600 gives 2600 / 1024 = 2. The result is 0
     * while the article is smooth scrolling and -1 when the bounds are unknown.
     */
    protected int computeScreenIndex(Overlay overlay, Article article)
    {
        int index = 0;
        // ScreenIndex problem detected
        // if an overlay is triggered when the smoothscroll animation starts,
        // even when the target view looks like is in the middle of the screen, the originated articleIndex is the last view.
        // The current position is not relevant in this case, because the target is another view.
        // Now this situation is detected a returns a neutral value.
        if(_folioViewUtils.isCurrentArticleSmoothscrolling(article) == false) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS,"overlayBounds is null");
                // -1 marks missing bounds, kept apart from the 0 returned during smooth scrolling.
                index = -1;
            } else {
                LayoutType currentLayoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(article);

                if (currentLayoutType == LayoutType.VERTICAL) {
                    // Integer division truncates toward zero. A centre at exactly 2048 with height
                    // 1024 counts as screen 2.
                    index = overlayBounds.centerY() / dimension.height;
                } else {
                    index = overlayBounds.centerX() / dimension.width;
                }
            }
        }
        return index;
    }

    /**
     * Track the view of an overlay used to compute the number of views the overlay has.
     */
    public void trackView()
    {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Track the start (user initiated) of a child overlay to avoid catching the parent overlay.
     * But pretend to do following sub-classes tracking.
     *
     * @param overlayName Overlay id that triggers the operation.
     * @param overlayType Overlay type that triggers the operation.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String overlayName, OverlayType overlayType)
    {
        // We could call trackStart(false); to keep more long codes coherent.
        // But currently trackStart(false) informs the parent, so the parent would track twice the same
        doOwnTrackStart(false, overlayName, overlayType);
        // Recurses up the whole chain. Every ancestor records a user-initiated start naming the
        // innermost overlay, not its direct child.
        if (_parent != null)
        {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(overlayName, overlayType);
        }
    }


    /**
     * Track the fact that this overlay has started.
     *
     * @param isAutoStart user initiated does not affect directly to overlays from the trackOverlayStart,
     * but it does affect the tracking of the user initiated start of any inner overlay,
     * because if an inner overlay is triggered by the user. Take care cause this does track a duplicated event user initiated.
     */
    public void trackStart(boolean isAutoStart)
    {
        doOwnTrackStart(isAutoStart, null, null);
        // Auto starts stay local. Only user-initiated starts are credited to the ancestors.
        if (_parent != null && !isAutoStart)
        {
            // This overlay's own event was already sent above. The parent therefore uses the
            // propagation-only path so nothing is tracked twice.
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean isAutoStart, String triggeredByOverlay, OverlayType triggeredByOverlayType)
    {
        // Only the event is suppressed. Callers still forward to the parent regardless of this
        // flag.
        if (_ownTrackingEnabled)
        {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    isAutoStart ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, triggeredByOverlay, triggeredByOverlayType);
        }
    }

    /**
     * Track the fact that this overlay has stopped.
     */
    public void trackStop()
    {
        // Stops are never forwarded to the parent.
        if (_ownTrackingEnabled)
        {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    /**
     * Assign a parent of this overlay tracker.
     *
     * @param parentTracker parent overlay tracker.
     */
    public void setParent(OverlayTracker parentTracker)
    {
        _parent = parentTracker;
    }

    /**
     * @param ownTrackingEnabled set if this overlay tracker does its own tracking.
     */
    public void setOwnTrackingEnabled(boolean ownTrackingEnabled)
    {
        _ownTrackingEnabled = ownTrackingEnabled;
    }

}
