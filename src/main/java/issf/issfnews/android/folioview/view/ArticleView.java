package issf.issfnews.android.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One article's place in the folio's scroll view. It holds a single child that fills it: the
 * article's info placeholder or, once the article manifest is loaded, the article content.
 */
public class ArticleView extends FrameLayout
{
    public ArticleView(Context context)
    {
        super(context);
    }
}
