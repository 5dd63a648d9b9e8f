/*
 * Feeds a ListView with the table of contents by mirroring a SignalingList of articles into
 * _filteredArticles, dropping articles hidden from the ToC and reversing the order for
 * right-binding publications. Rows are TocListItemView instances inflated from a layout. List add,
 * remove and reorder signals, and changes to the title, kicker, thumbnail or hideFromToc
 * properties, all post one shared runnable to the UI thread. That runnable rebuilds the rows,
 * resubscribes to every article and notifies the list. _subscribedArticles records which articles
 * carry the change handler, so each rebuild and onDestroy can detach them.
 */
package issf.issfnews.android.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.collection.SignalingList;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {

  private final LayoutInflater _layoutInflater;
  /**
   * The adapter never modifies this list; it only reads it and listens to its add, remove and
   * reorder signals.
   */
  private final SignalingList<Article> _articles;
  /**
   * These are the rows in display order: only visible articles, reversed when _isRightBinding is
   * set. Positions given to getItem, getItemId and getView index into this list.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();
  // articles that currently carry _articleChangeHandler
  private final List<Article> _subscribedArticles = new ArrayList<Article>();
  private final boolean _isRightBinding;

  @Inject ThreadUtils _threadUtils;

  // article properties whose change requires the list to be rebuilt
  private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] {
      "title",
      "kicker",
      "tocThumbnail",
      "hideFromToc",
  };

  /*
   ***************************************************************
   * Public methods
   ***************************************************************
   */

  /**
   * Constructor
   *
   * @param context must be non-null.
   * @param articles must be non-null.
   * @param isRightBinding whether or not the publication is right to left (read as right to left)
   */
  public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
    if (context == null) {
      throw new IllegalArgumentException("Expected a non-null context.");
    }

    if (articles == null) {
      throw new IllegalArgumentException("Expected a non-null list of articles.");
    }

    // Injection has to come before the handlers are registered, because once the signals fire the
    // handlers call _threadUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _articles = articles;
    _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _isRightBinding = isRightBinding;

    // One handler serves all three signals, because any structural change leads to the same full
    // rebuild.
    _articles.getAddSignal().add(_articleListChangeHandler);
    _articles.getRemoveSignal().add(_articleListChangeHandler);
    _articles.getReorderSignal().add(_articleListChangeHandler);

    // The first build runs synchronously, so getCount is correct before the list first draws;
    // later rebuilds are posted.
    updateFilteredArticles();
  }

  /**
   * Removes the signal handlers this adapter added to the article list and its articles.
   */
  public void onDestroy() {
    // A rebuild still pending would subscribe the articles again.
    _threadUtils.removeUiThreadRunnable(_updateArticlesRunnable);
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    // The first loop covers the articles now in the list. The second covers the articles
    // subscribed at the last rebuild, including ones since removed from the list.
    final Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    for (final Article a : articles) {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    for (final Article a : _subscribedArticles) {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    _subscribedArticles.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount() {
    return _filteredArticles.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getItem(int position) {
    // The valid range is 0 to getCount()-1, so an empty list rejects every position.
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }

    return _filteredArticles.get(position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getItemId(int position) {
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested id for item that doesn't exist!");
    }

    // The id is just the position, so ids do not stay with an article across rebuilds or
    // reversals.
    return (long) position;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View outputView;
    // A recycled row is reused, and setArticle moves that row's subscription over to the new
    // article.
    if (convertView != null) {
      outputView = convertView;
    } else {
      // The layout's root must be a TocListItemView, or this cast throws ClassCastException.
      outputView = (TocListItemView) _layoutInflater.inflate(R.layout.toc_list_item_view, parent, false);
    }

    ((TocListItemView) outputView).setArticle(_filteredArticles.get(position));

    return outputView;
  }

  /*
   ***************************************************************
   * Private methods
   ***************************************************************
   */

  /**
   * Updates the filtered articles list. This handles the RTL case.
   */
  private void updateFilteredArticles() {
    // The rebuild starts from scratch. Unsubscribing every tracked article first keeps
    // _subscribedArticles equal to exactly the articles that carry the handler.
    _filteredArticles.clear();

    for (final Article a : _subscribedArticles) {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    _subscribedArticles.clear();

    final Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    // Hidden articles are subscribed too, so a change to their hideFromToc property can bring them
    // back into the list.
    for (Article a : articles) {
      a.getChangedSignal().add(_articleChangeHandler);
      _subscribedArticles.add(a);
      if (!a.hideFromToc()) {
        _filteredArticles.add(a);
      }
    }

    // Reversal happens after filtering. For articles A, B (hidden) and C, the rows become C, A.
    if (_isRightBinding) {
      Collections.reverse(_filteredArticles);
    }
  }

  /*
   ***************************************************************
   * Handlers
   ***************************************************************
   */

  private final Runnable _updateArticlesRunnable = new Runnable() {
    // This runs on the UI thread, so the data swap and notifyDataSetChanged happen together,
    // before the ListView next reads the adapter.
    public void run() {
      updateFilteredArticles();
      notifyDataSetChanged();
    }
  };

  /**
   * The handler ignores which articles changed. Posting the shared runnable defers the rebuild to
   * the UI thread, and it is the same object that onDestroy removes.
   */
  private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
    @Override
    public void onDispatch(List<Article> changedArticles) {
      // schedule to update the view (next time it's safe to)
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
    }
  };

  /**
   * Only changes to properties in DATA_SET_CHANGE_PROPERTIES schedule a rebuild, and changes to
   * any other property are ignored here.
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      for (final PropertyChange<Article> change : changes) {
        final String propertyName = change.getPropertyName();
        for (final String p : DATA_SET_CHANGE_PROPERTIES) {
          if (p.equals(propertyName)) {
            // schedule to update the view (next time it's safe to)
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
            // Returning on the first match means a batch that changes both title and kicker posts
            // the rebuild only once.
            return;
          }
        }
      }
    }
  };
}
