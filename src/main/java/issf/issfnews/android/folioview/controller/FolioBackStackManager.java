package issf.issfnews.android.folioview.controller;

import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The reading positions of one open folio that "Back" returns to: each is the folio's position
 * and the position within its focus article, saved before a jump (a link or a table-of-contents
 * choice).
 */
public class FolioBackStackManager
{
    /**
     * A saved reading position.
     */
    static class SavedPosition
    {
        final ScrollPosition folioPosition;
        final Article article;
        final ScrollPosition articlePosition;

        SavedPosition(ScrollPosition folioPosition, Article article, ScrollPosition articlePosition)
        {
            this.folioPosition = folioPosition;
            this.article = article;
            this.articlePosition = articlePosition;
        }
    }

    private final Folio _folio;
    private final FolioViewUtils _folioViewUtils;
    private final Deque<SavedPosition> _positions = new ArrayDeque<SavedPosition>();
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils)
    {
        _folio = folio;
        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
    }

    /**
     * Dispatched after a position was saved.
     */
    Signal<Void> getNewPositionSavedSignal()
    {
        return _newPositionSavedSignal;
    }

    /**
     * Dispatched after the reader returned to a saved position.
     */
    Signal<Void> getNavigatedBackSignal()
    {
        return _navigatedBackSignal;
    }

    /**
     * Saves where the folio is now.
     */
    synchronized void saveCurrentPosition()
    {
        final ScrollPosition folioPosition = _folio.getScrollPosition();
        final int focusIndex = folioPosition.getFocusIndex();
        Article article = null;
        ScrollPosition articlePosition = null;
        if ((focusIndex >= 0) && (focusIndex < _folio.getArticles().size()))
        {
            article = _folio.getArticles().get(focusIndex);
            articlePosition = article.getScrollPosition();
        }
        _positions.push(new SavedPosition(folioPosition, article, articlePosition));
        _newPositionSavedSignal.dispatch(null);
    }

    synchronized boolean canGoBack()
    {
        return !_positions.isEmpty();
    }

    /**
     * Removes the last saved position.
     *
     * @return the position, or null if none is saved
     */
    synchronized SavedPosition popPosition()
    {
        return _positions.poll();
    }

    /**
     * The page of a saved article position that still exists: the article may have fewer pages
     * now, in another orientation.
     */
    ScrollPosition clampToPages(Article article, ScrollPosition position)
    {
        final int lastPage = _folioViewUtils.getCurrentArticleNumberOfPages(article) - 1;
        if ((lastPage >= 0) && (position.getFocusIndex() > lastPage))
        {
            return new ScrollPosition(0, lastPage, lastPage, lastPage);
        }
        return position;
    }

    void notifyNavigatedBack()
    {
        _navigatedBackSignal.dispatch(null);
    }
}
