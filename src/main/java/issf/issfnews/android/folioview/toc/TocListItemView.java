/*
 * Shows one ToC row for an article: its kicker, its title and an optional thumbnail decoded
 * through the injected BitmapFactory. setArticle moves this view's change subscription from any
 * previous article to the new one, then refreshes the row. Later property changes post an
 * UpdateRunnable that re-reads the article on the view's thread. The checked state comes from the
 * list's choice mode through Checkable and is drawn as a background color taken from a color
 * resource.
 */
package issf.issfnews.android.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable {

  /**
   * Constants
   */
  private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.cyan);

  /**
   * Injected dependencies
   */
  @Inject BitmapFactory _bitmapFactory;

  /**
   * Member variables
   */
  private Article _article = null;
  private boolean _isChecked = false;

  /*
   ***************************************************************
   * Constructor
   ***************************************************************
   */

  public TocListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The cast means this view can only be built when the application object is a MainApplication;
    // otherwise it throws ClassCastException.
    MainApplication application = (MainApplication) context.getApplicationContext();
    application.getApplicationGraph().inject(this);
  }

  /*
   ***************************************************************
   * Public methods
   ***************************************************************
   */

  /**
   * Sets the article that this view represents. This will update the view (show kicker, title, and thumbnail
   * if any are available).
   *
   * @param article must be non-null.
   */
  public void setArticle(final Article article) {
    if (article == null) {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    // clean things up in case we're being recycled
    if (_article != null) {
      // Without this removal, the old article's changes would keep refreshing a row that now shows
      // a different article.
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    _article = article;
    _article.getChangedSignal().add(_propertyChangedHandler);

    syncWithArticle();
  }

  /**
   * @return the article represented by this view or null.
   */
  public Article getArticle() {
    return _article;
  }

  /**
   * Imports info from associated article.
   */
  private void syncWithArticle() {
    // If the thumbnail is missing or fails to decode, articleImage stays null, and
    // setImageBitmap(null) clears the image left from the previous article.
    Bitmap articleImage = null;
    String kicker = "";
    String title = "";

    if (_article != null) {
      final Uri imagePath = _article.getTocThumbnail();

      if (imagePath != null) {
        // The file is decoded on the calling thread each time the row syncs, and only the Bitmap
        // is kept from the result.
        final RefCountedBitmap imageBitmap = _bitmapFactory.decodeFile(imagePath.getPath());

        if (imageBitmap != null) {
          articleImage = imageBitmap.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    // All three ids must exist in the row layout; if findViewById returned null, the calls below
    // would throw.
    final ImageView articleImageView = (ImageView) findViewById(R.id.articleThumbnail);
    articleImageView.setImageBitmap(articleImage);

    final TextView kickerView = (TextView) findViewById(R.id.articleKicker);
    kickerView.setText(kicker);
    // Each content description repeats the visible text for accessibility services.
    kickerView.setContentDescription(kicker);

    final TextView titleView = (TextView) findViewById(R.id.articleTitle);
    titleView.setText(title);
    titleView.setContentDescription(title);
  }

  /*
   ***************************************************************
   * Checkable implementation
   ***************************************************************
   */

  @Override
  public void setChecked(boolean checked) {
    // A color of 0 is fully transparent, so an unchecked row shows whatever is behind it.
    final int color = checked ? CHECKED_ITEM_COLOR : 0;
    setBackgroundColor(color);

    _isChecked = checked;
  }

  @Override
  public boolean isChecked() {
    return _isChecked;
  }

  @Override
  public void toggle() {
    setChecked(!_isChecked);
  }

  /*
   ***************************************************************
   * Handlers
   ***************************************************************
   */

  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      // A change to any property causes a full resync. Each dispatch posts a new UpdateRunnable,
      // so several quick batches sync several times.
      post(new UpdateRunnable(TocListItemView.this));
    }
  };

  // this is used to render the views outside of the registered signal callbacks
  static class UpdateRunnable implements Runnable {
    /**
     * A static class with a weak reference means a queued runnable does not keep a detached row
     * alive.
     */
    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(final TocListItemView itemView) {
      _view = new WeakReference<TocListItemView>(itemView);
    }

    @Override
    public void run() {
      // if the view has been gc'ed, prevent a null pointer exception.
      final TocListItemView strongRef = _view.get();
      if (strongRef != null) {
        // This syncs with whatever article the view holds when it runs. That may not be the
        // article that fired, if the row was recycled in the meantime.
        strongRef.syncWithArticle();
      }
    }
  }
}
