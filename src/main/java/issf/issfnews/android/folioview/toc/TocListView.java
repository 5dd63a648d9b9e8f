package issf.issfnews.android.folioview.toc;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.view.FolioDrawerLayout;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;

import javax.inject.Inject;

/**
 * Table of contents for the current folio. Tapping a row navigates to its article and closes the
 * drawer, and the focused article's row stays checked.
 */
public class TocListView extends ListView {

  /**
   * Injected dependencies
   */
  @Inject FolioViewModel _viewModel;
  @Inject NavigationController _navController;
  @Inject FolioViewUtils _folioViewUtils;

  /**
   * Member variables
   */
  private final TocListAdapter _adapter;
  private Folio _folio = null;
  private FolioDrawerLayout _drawerLayout = null;

  /*
   ***************************************************************
   * Constructor
   ***************************************************************
   */

  /**
   * Pulls the folio from _viewModel.getCurrentFolio(),
   * and constructs a list from the articles within.
   *
   * @param context
   * @param attrs
   * @throws IllegalStateException if the folio has not been set.
   */
  public TocListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    final MainApplication application = MainApplication.getApplication();
    application.getApplicationGraph().inject(this);

    // Read once. A later change of the current folio is not followed by this view.
    _folio = _viewModel.getCurrentFolio();

    if (_folio == null) {
      throw new IllegalStateException("Folio must be set before creating the ToC");
    }

    // The adapter subscribes to the folio's articles. onDestroy must be called to remove those
    // subscriptions.
    _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
    setAdapter(_adapter);

    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The article comes from the row itself, so a reversed display order does not matter here.
        final Article article = ((TocListItemView) v).getArticle();
        final NavigationController.SetFolioPositionOptions options = NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION;

        // set folio position to that article
        _navController.setFolioPosition(article, options);

        // hide the toc drawer
        if (_drawerLayout != null) {
          _drawerLayout.closeDrawers();
        }
      }
    });

    // Accessibility
    setContentDescription(getResources().getString(R.string.toc_desc));
    // Single choice mode is needed for setItemChecked to keep exactly one row highlighted.
    setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  /*
   ***************************************************************
   * Public methods
   ***************************************************************
   */

  /**
   * Sets the drawerlayout that hosts this view. Calling this is required if you want
   * the drawer to close when an item is clicked.
   */
  public void setDrawerLayout(final FolioDrawerLayout drawerLayout) {
    _drawerLayout = drawerLayout;

    // Keep the focused article selected if it changes while the drawer is closed.
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
      @Override
      public void onDrawerStateChanged(int state) {
        switch (state) {
          case FolioDrawerLayout.STATE_DRAGGING:
            // Updates only while the drawer is still hidden, so the highlight is correct before
            // the drawer is seen.
            if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
              updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
            break;
        }
      }

      @Override
      public void onDrawerOpening(int drawerView) {
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }
    });
  }

  /**
   * Removes the signal handlers added by the adapter.
   */
  public void onDestroy() {
    _adapter.onDestroy();
  }

  /*
   ***************************************************************
   * Private methods
   ***************************************************************
   */

  /**
   * Highlights the current article to aid visual navigation.
   */
  private void updateSelectedArticle(int focusIndex) {
    // The focus index counts unfiltered, unreversed articles. It is resolved to an article here
    // and then matched by id in the adapter.
    final Article[] articles = new Article[_folio.getArticles().size()];
    _folio.getArticles().toArray(articles);

    // ensure the index isn't out-of-bounds
    focusIndex = Math.max(0, Math.min(articles.length - 1, focusIndex));

    final int adapterCount = _adapter.getCount();
    Article targetArticle = articles[focusIndex];

    // if the current article is an ad or hidden from the ToC,
    // step back to the nearest earlier article.
    while ((targetArticle.isAdvertisement() || targetArticle.hideFromToc()) && focusIndex > 0) {
      // E.g. a focus index of 2 on an ad, with index 1 hidden, steps back to index 0. Index 0 is
      // used even if it is itself hidden.
      targetArticle = articles[--focusIndex];
    }

    final String targetId = targetArticle.getId();

    int i = 0;
    // Scans in adapter order, which may be reversed. The position found is the one that gets
    // checked.
    while (i < adapterCount && !TextUtils.equals(targetId, ((Article) _adapter.getItem(i)).getId())) {
      ++i;
    }

    // fall back to the first item if the article isn't listed
    if (i == adapterCount) {
      i = 0;
    }

    // accessibility
    setItemChecked(i, true);
    // Scrolls so the checked row is in view.
    setSelection(i);
  }
}
