/*
 * Content that exposes the overlay model it shows and the article it belongs to.
 */
package issf.issfnews.android.content.overlays;

import issf.issfnews.android.content.IContent;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.model.Article;

public interface IOverlayView extends IContent {

    Overlay getData();

    Article getArticle();
    
}
