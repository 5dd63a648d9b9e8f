package issf.issfnews.android.folioview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Article;

/**
 * Placeholder for an article whose manifest is not parsed yet (root of R.layout.article_info). It
 * shows the article's kicker, title and table-of-contents thumbnail. The thumbnail is loaded only
 * while the article is next to the focus article and released further away.
 */
public class ArticleInfoView extends LinearLayout
{
    /** Articles at most this far from the focus article show their thumbnail. */
    private static final int THUMBNAIL_DISTANCE = 1;

    private final TextView _kickerView;
    private final TextView _titleView;
    private final ImageView _thumbnailView;

    private Article _article = null;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private Bitmap _thumbnail = null;

    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        _kickerView = new TextView(context);
        _kickerView.setGravity(Gravity.CENTER);
        _kickerView.setTextColor(Color.GRAY);
        _kickerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        _titleView = new TextView(context);
        _titleView.setGravity(Gravity.CENTER);
        _titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        _thumbnailView = new ImageView(context);
        _thumbnailView.setAdjustViewBounds(true);

        addView(_kickerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_thumbnailView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given article's information.
     */
    public void setArticle(Article article)
    {
        _article = article;
        _kickerView.setText(article.getKicker());
        _titleView.setText(article.getTitle());
        releaseThumbnail();
        updateThumbnail();
    }

    /**
     * @param distanceFromFocusArticle how many articles away from the focus article this one is
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle)
    {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        updateThumbnail();
    }

    /**
     * Releases the thumbnail; called before the view is discarded.
     */
    public void removeContent()
    {
        releaseThumbnail();
        _article = null;
    }

    private void updateThumbnail()
    {
        if (Math.abs(_distanceFromFocusArticle) > THUMBNAIL_DISTANCE)
        {
            releaseThumbnail();
        }
        else if ((_thumbnail == null) && (_article != null))
        {
            final Uri thumbnailUri = _article.getTocThumbnail();
            if ((thumbnailUri != null) && (thumbnailUri.getPath() != null))
            {
                // A missing or unreadable file only leaves the thumbnail out.
                _thumbnail = BitmapFactory.decodeFile(thumbnailUri.getPath());
                if (_thumbnail == null)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "No thumbnail for article info: %s",
                        thumbnailUri);
                }
                _thumbnailView.setImageBitmap(_thumbnail);
            }
        }
    }

    private void releaseThumbnail()
    {
        if (_thumbnail != null)
        {
            _thumbnailView.setImageBitmap(null);
            _thumbnail.recycle();
            _thumbnail = null;
        }
    }
}
