package issf.issfnews.android.analytics;

import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the position inside the current folio and which pages of the focused article were viewed,
 * and reports changes to TrackerService.
 */
@Singleton
public class AnalyticsFolioController {

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    TrackerService _trackerService;

    // Current information
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * MAX_VALUE means the page count is unknown, so end of article cannot be reached until it is
     * set.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

    // HTML information
    private HtmlAssetView _htmlView = null;
    /**
     * Zero means the HTML view height is unknown, and HTML page marking is skipped while it stays
     * zero.
     */
    private int _htmlViewHeight = 0;

    private String _folioId = null;

    /**
     * Returns to the nothing-tracked state and detaches the old HTML view, so it stops calling
     * back into this controller.
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();
        _htmlView = null;
    }

    private void updateFolioInformation(Folio folio) {
        // State is reset only when the folio id changes. Re-entering the same folio keeps the
        // article and page progress.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            // Clear last position.
            clearCurrentPosition();

            // Set the new folio ID.
            _folioId = folio.getId();

            // Update service.
            _trackerService.setFolio(_folioId, folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(), folio.getSubscriberType(),
                    folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation(Article activeArticle, boolean isHtmlArticle, IContent articleContent) {
        Folio folio = activeArticle.getFolio();

        // Update folio information if necessary
        updateFolioInformation(folio);

        int stackIndex = activeArticle.getIndex();
        // Only the focused article is tracked.
        if (stackIndex != folio.getScrollPosition().getFocusIndex()) {
            // Only the article in focus is processed.
            return;
        }

        // Calculate the article parameters only if current index has changed.
        boolean hasIndexChanged = _currentStackIndex != stackIndex;

        if (hasIndexChanged) {
            updateArticleInformation(stackIndex, isHtmlArticle, articleContent, activeArticle, folio);
        }

        // This runs even when the article is unchanged, so screen changes and scrolling are still
        // recorded.
        updatePageInformation(hasIndexChanged, isHtmlArticle, folio);
    }

    /**
     * Any previous HTML view is detached before its fields are replaced, so it cannot report into
     * the new article.
     */
    private void updateArticleInformation(int stackIndex, boolean isHtmlArticle, IContent articleContent, Article activeArticle, Folio folio) {
        // Detach any old HTML view
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();

        _trackerService.setArticleInformation(activeArticle.getTitle(),
                activeArticle.isAdvertisement(), stackIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(activeArticle));

        // Must be set before processHtmlArticle, which logs this index.
        _currentStackIndex = stackIndex;
        _currentArticle = activeArticle;

        if (isHtmlArticle) {
            processHtmlArticle(articleContent);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // The bitset belongs to the article, so marks stay with it. While it is null, marking only
        // logs.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if( _pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    /**
     * The tracker is attached with true when the content height is still unknown, and
     * htmlContentHeightUpdated later supplies it.
     */
    private void processHtmlArticle(IContent articleContent) {
        if (articleContent instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) articleContent;

            // Number of pages from the HTML content height. If the content height has not
            // been set, then use the MAX value as a placeholder.
            int htmlContentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();
            if (htmlContentHeight > 0 && _htmlViewHeight > 0) {
                // For example, content 2500 and view 1000 give ceil(2.5) = 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil((double) htmlContentHeight / _htmlViewHeight);
            } else {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }

            // Set the HTML view to provide updates on the scroll offset
            // so we can calculate the number of pages.
            _htmlView.setAnalyticsContentTracker(this, htmlContentHeight > 0 ? false : true);
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);

            _htmlView = null;
        }
    }

    /**
     * Called when the HTML content height has been calculated. It is used to calculate the
     * HTML number of pages for this article.
     */
    public void htmlContentHeightUpdated(int htmlContentHeight, int htmlViewHeight) {
        _htmlViewHeight = htmlViewHeight;
        // With a zero view height the quotient is infinite and the cast gives Integer.MAX_VALUE.
        // The marking call below then does nothing.
        _currentArticleNumberOfPages = (int) Math.ceil((double) htmlContentHeight / _htmlViewHeight);

        // Mark this page as viewed.
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int currentScrollY) {
        // A view height of 0 means not fully drawn yet - we can't track page viewed yet.
        if (_htmlViewHeight != 0) {
            // For example, scrollY 1500 and height 1000 give 1.5, which rounds to index 2.
            float currentPageNo = currentScrollY / (float) _htmlViewHeight;

            // The pages used in analytics are 0 based (page number index).
            int visibleIndex = Math.round(currentPageNo);
            // Indexes past the last page are ignored.
            if (visibleIndex <= _currentArticleNumberOfPages-1) {
                markPageViewed(visibleIndex);
                // For example, with 3 pages, height 1000 and scrollY 1400, 1.4 rounds to 1 and
                // ceil gives 2, the last index, so page 2 is marked too.
                if (currentPageNo > visibleIndex && Math.ceil(currentPageNo) == _currentArticleNumberOfPages-1) {
                    // The last page is a special case: mark it as viewed when scrolled
                    // partially into it, since rounding may not reach its index.
                    markPageViewed(_currentArticleNumberOfPages-1);
                }
            }
        }
    }

    private void updatePageInformation(boolean hasChangedArticle, boolean isHtmlArticle, Folio folio) {
        // Check screen index for tracking.
        int newScreenIndex = 0;

        // Smooth-scrolling articles always report screen 0. Only paged articles report their focus
        // index.
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition position = _currentArticle.getScrollPosition();
        if (!isSmoothScrolling) {
            newScreenIndex = position.getFocusIndex();
        }

        // A changed article is reported even if its screen index equals the previous one.
        if (hasChangedArticle || _currentScreenIndex != newScreenIndex) {
            _trackerService.trackFolioContentView(newScreenIndex);
            _currentScreenIndex = newScreenIndex;
        }

        if (isHtmlArticle) {
            if (_htmlView != null)
                markPageViewedForHtmlContent(_htmlView.getScrollY());
        } else {
            markPageViewed(position.getFocusIndex());

            // In case of smoothscrolling, handle the last page in a different way.
            // See the comment in "markPageViewedForHtmlContent" for explanation.
            if (isSmoothScrolling && position.getLastIndex() == _currentArticleNumberOfPages-1) {
                markPageViewed(_currentArticleNumberOfPages-1);
            }
        }
    }

    private void markPageViewed(int index) {
        if( _pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        }
        else if (!_pagesViewedForCurrentArticle.get(index)) {
            // Only a newly set bit flags the article as modified and re-checks the end, so
            // revisiting a page sends nothing.
            _pagesViewedForCurrentArticle.set(index);

            _currentArticle.pagesViewedWasModified();

            // Check if we have reached end of article.
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary() {
        if( _pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        }
        else {
            // The end is reached once bits 0 to pages-1 are all set. For example, with 3 pages and
            // bits 0, 1 and 2 set, the next clear bit is 3. With MAX_VALUE pages this never fires.
            int nextUnsetIndex = _pagesViewedForCurrentArticle.nextClearBit(0);
            if (nextUnsetIndex >= _currentArticleNumberOfPages) {
                _trackerService.trackFolioEndOfArticleReached();
            }
        }
    }

    public void notifyOfRemovingFolio() {
        // Clear current article information only when truly leaving the folio, not when
        // the folio activity is recreated due to a configuration change.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
