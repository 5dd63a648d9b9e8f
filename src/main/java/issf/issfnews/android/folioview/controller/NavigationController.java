package issf.issfnews.android.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import issf.issfnews.android.InAppBrowserActivity;
import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

/**
 * The one navigation authority of the open folio. It moves the folio and its articles to new
 * positions (the folio view follows the folio's scroll position), saves reading positions for
 * "Back", follows links and returns to the library.
 *
 * Link forms:
 * <ul>
 * <li>{@code navto://<article id>} goes to the start of an article of this folio;
 * {@code navto://<article id>#<n>} to its page n (counted from 0);
 * {@code navto://<article id>#<name>} to the named anchor of its HTML page.</li>
 * <li>{@code navto://relative/next}, {@code previous}, {@code first} and {@code last} go to
 * that article in reading order.</li>
 * <li>{@code goto://<folio id or product id>[/<article id>][#<n>]} goes to a viewable folio of
 * the library, opening it if it is not this one.</li>
 * </ul>
 * Every such jump first saves the current position.
 */
@Singleton
public class NavigationController
{
    /** An end of an article. */
    public enum ArticleBoundary
    {
        FIRST,
        LAST
    }

    /** Options of setFolioPosition. */
    public enum SetFolioPositionOptions
    {
        /** Also return the article to its start. */
        RESET_ARTICLE_POSITION
    }

    private static final String RELATIVE = "relative";

    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    Lazy<LibraryModel> _libraryModel;
    @Inject
    Lazy<FolioOpenController> _folioOpenController;

    private Folio _folio = null;
    private FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController()
    {
    }

    /**
     * Makes the given folio the one navigated in, with an empty back stack.
     */
    public void setCurrentFolio(Folio folio)
    {
        _folio = folio;
        _backStackManager = _controllerFactory.createBackStackManager(folio);
    }

    /**
     * Dispatched after a reading position was saved.
     */
    public Signal<Void> getNewPositionSavedSignal()
    {
        return backStackManager().getNewPositionSavedSignal();
    }

    /**
     * Dispatched after returning to a saved position.
     */
    public Signal<Void> getNavigatedBackSignal()
    {
        return backStackManager().getNavigatedBackSignal();
    }

    public boolean canGoToPreviousReadingPosition()
    {
        return (_backStackManager != null) && _backStackManager.canGoBack();
    }

    /**
     * Returns to the last saved reading position, if there is one.
     */
    public void goToLastSavedPosition()
    {
        if ((_folio == null) || (_backStackManager == null))
        {
            return;
        }
        final FolioBackStackManager.SavedPosition saved = _backStackManager.popPosition();
        if (saved == null)
        {
            return;
        }
        if ((saved.article != null) && (saved.articlePosition != null))
        {
            saved.article.setScrollPosition(
                _backStackManager.clampToPages(saved.article, saved.articlePosition), this, false);
        }
        _folio.setScrollPosition(saved.folioPosition, this, false);
        _backStackManager.notifyNavigatedBack();
    }

    /**
     * Leaves the folio for the library.
     */
    public void gotoLibrary()
    {
        final Activity activity = MainApplication.getCurrentActivity();
        if (activity == null)
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot go to the library because the currentActivity is null");
            return;
        }
        final Intent intent = new Intent(activity, LibraryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (activity instanceof FolioActivity)
        {
            activity.finish();
        }
    }

    /**
     * Moves the folio to the given article, which keeps its own position. Nothing is saved.
     */
    public void setFolioPosition(Article article)
    {
        moveFolioTo(article);
    }

    /**
     * Jumps to the given article (a table-of-contents choice): saves the current position first.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options)
    {
        saveCurrentPosition();
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION)
        {
            resetArticlePosition(article);
        }
        moveFolioTo(article);
    }

    /**
     * Moves the article to its first or last page.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary)
    {
        int page = 0;
        if (boundary == ArticleBoundary.LAST)
        {
            page = Math.max(0, _folioViewUtils.getCurrentArticleNumberOfPages(article) - 1);
        }
        article.setScrollPosition(pagePosition(article, page), this, false);
    }

    /**
     * Follows a navto link (see the class comment). Call on the UI thread.
     */
    public void handleNavToUri(Uri uri)
    {
        DpsLog.d(DpsLogCategory.HYPERLINKS, "navto link: %s", uri);
        if (_folio == null)
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "No folio to follow %s in", uri);
            return;
        }

        final String target = getTarget(uri);
        final List<Article> articles = _folio.getArticles();
        Article article;
        if (RELATIVE.equalsIgnoreCase(target))
        {
            final List<String> segments = uri.getPathSegments();
            article = relativeArticle(segments.isEmpty() ? null : segments.get(0));
        }
        else
        {
            article = findArticle(articles, target);
        }

        if (article == null)
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "No article for navto link %s", uri);
            return;
        }
        navigateTo(article, uri.getFragment());
    }

    /**
     * Follows a goto link (see the class comment). Call on the UI thread.
     */
    public void handleGoToUri(Uri uri)
    {
        DpsLog.d(DpsLogCategory.HYPERLINKS, "goto link: %s", uri);
        final String folioKey = getTarget(uri);
        final List<String> segments = uri.getPathSegments();
        final String articleId = segments.isEmpty() ? null : segments.get(0);

        if ((_folio != null) && isFolio(_folio, folioKey))
        {
            Article article = (articleId == null) ? null : findArticle(_folio.getArticles(), articleId);
            if (article == null)
            {
                article = firstArticle(_folio);
            }
            if (article != null)
            {
                navigateTo(article, uri.getFragment());
            }
            return;
        }

        Folio folio = null;
        for (Folio candidate : _libraryModel.get().getFolios().values())
        {
            if (isFolio(candidate, folioKey))
            {
                folio = candidate;
                break;
            }
        }
        if ((folio == null) || !folio.isViewable())
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "No viewable folio for goto link %s", uri);
            return;
        }

        final Article article = (articleId == null) ? null : findArticle(folio.getArticles(), articleId);
        if (article != null)
        {
            final Integer page = parsePage(uri.getFragment());
            if (page != null)
            {
                article.setScrollPosition(pagePosition(article, page), this, false);
            }
            final int index = folio.getArticles().indexOf(article);
            folio.setScrollPosition(new ScrollPosition(0, index, index, index), this, false);
        }
        saveCurrentPosition();
        _folioOpenController.get().openFolio(folio);
    }

    /**
     * Opens an http or file link in the in-app browser or with another application. May be called
     * from any thread.
     */
    public void handleUri(final Uri uri, final boolean openInApp)
    {
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (openInApp)
                {
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (activity == null)
                    {
                        DpsLog.e(DpsLogCategory.HYPERLINKS, "Cannot open %s because the currentActivity is null", uri);
                        return;
                    }
                    final Intent intent = new Intent(activity, InAppBrowserActivity.class);
                    intent.putExtra("url", uri.toString());
                    activity.startActivity(intent);
                }
                else
                {
                    _externalIntentHandler.handleUri(uri);
                }
            }
        });
    }

    // region Private methods

    /**
     * @return the current folio's back stack; before any folio is set an empty one, so that its
     *         signals can be let go of by a reader that closed before it set its folio
     */
    private FolioBackStackManager backStackManager()
    {
        if (_backStackManager == null)
        {
            _backStackManager = _controllerFactory.createBackStackManager(_folio);
        }
        return _backStackManager;
    }

    private void saveCurrentPosition()
    {
        if (_backStackManager != null)
        {
            _backStackManager.saveCurrentPosition();
        }
    }

    /**
     * Saves the current position, then goes to the article's page or named anchor (fragment) or,
     * without a fragment, to its start.
     */
    private void navigateTo(Article article, String fragment)
    {
        saveCurrentPosition();
        final Integer page = parsePage(fragment);
        if (page != null)
        {
            article.setScrollPosition(pagePosition(article, page), this, false);
        }
        else
        {
            resetArticlePosition(article);
        }
        moveFolioTo(article);

        if ((page == null) && (fragment != null) && !fragment.isEmpty())
        {
            // The article's HTML view goes to the anchor when it is next focused; a lifecycle
            // pass focuses it.
            article.setNamedAnchor(fragment);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    private void moveFolioTo(Article article)
    {
        final int index = _folio.getArticles().indexOf(article);
        if (index < 0)
        {
            DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "Article %s is not in the current folio", article.getId());
            return;
        }
        final Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        _folio.setScrollPosition(new ScrollPosition(index * dimension.width, index, index, index), this, false);
    }

    /**
     * The start of an article is its last page in a right-binding folio with horizontal pages,
     * its first page otherwise.
     */
    private void resetArticlePosition(Article article)
    {
        setArticlePosition(article, (_folio.isRightBinding()
            && (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL))
            ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
    }

    /**
     * @return the position of the given page (kept within the article's pages)
     */
    private ScrollPosition pagePosition(Article article, int page)
    {
        final int pages = _folioViewUtils.getCurrentArticleNumberOfPages(article);
        if (pages > 0)
        {
            page = Math.min(page, pages - 1);
        }
        page = Math.max(0, page);

        final Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
        final int pageExtent = (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
            ? dimension.width : dimension.height;
        return new ScrollPosition(page * pageExtent, page, page, page);
    }

    /**
     * @return the article a relative link names, in reading order (right to left in a
     *         right-binding folio)
     */
    private Article relativeArticle(String which)
    {
        final List<Article> articles = _folio.getArticles();
        if ((which == null) || articles.isEmpty())
        {
            return null;
        }
        final int step = _folio.isRightBinding() ? -1 : 1;
        final int first = _folio.isRightBinding() ? articles.size() - 1 : 0;
        final int last = _folio.isRightBinding() ? 0 : articles.size() - 1;
        final int current = _folio.getScrollPosition().getFocusIndex();

        int index;
        if ("next".equalsIgnoreCase(which))
        {
            index = current + step;
        }
        else if ("previous".equalsIgnoreCase(which))
        {
            index = current - step;
        }
        else if ("first".equalsIgnoreCase(which))
        {
            index = first;
        }
        else if ("last".equalsIgnoreCase(which))
        {
            index = last;
        }
        else
        {
            return null;
        }
        return ((index >= 0) && (index < articles.size())) ? articles.get(index) : null;
    }

    private static Article firstArticle(Folio folio)
    {
        final List<Article> articles = folio.getArticles();
        if (articles.isEmpty())
        {
            return null;
        }
        return articles.get(folio.isRightBinding() ? articles.size() - 1 : 0);
    }

    /**
     * @return the article with the given id, compared exactly and then ignoring case
     */
    private static Article findArticle(List<Article> articles, String id)
    {
        if (id == null)
        {
            return null;
        }
        for (Article article : articles)
        {
            if (id.equals(article.getId()))
            {
                return article;
            }
        }
        for (Article article : articles)
        {
            if (id.equalsIgnoreCase(article.getId()))
            {
                return article;
            }
        }
        return null;
    }

    private static boolean isFolio(Folio folio, String key)
    {
        return (key != null) && (key.equals(folio.getId()) || key.equals(folio.getProductId()));
    }

    /**
     * @return the link's target: the authority of a hierarchical link, the part after the
     *         scheme of an opaque one
     */
    private static String getTarget(Uri uri)
    {
        final String target = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getAuthority();
        return (target == null) ? null : Uri.decode(target);
    }

    /**
     * @return the page index a fragment gives, or null if it is not a number
     */
    private static Integer parsePage(String fragment)
    {
        if ((fragment == null) || fragment.isEmpty())
        {
            return null;
        }
        try
        {
            return Integer.valueOf(fragment.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    // endregion
}
