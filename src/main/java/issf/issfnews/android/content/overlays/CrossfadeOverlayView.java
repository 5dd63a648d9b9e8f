/*
 * Wraps a CrossfadeView so it can serve as an overlay view. Its children, content type, signal
 * factory and priority pass straight to the superclass, and the article and overlay are kept only
 * to be returned from getData and getArticle.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;

import issf.issfnews.android.content.CrossfadeView;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.signal.SignalFactory;

/**
 * A CrossfadeView that also acts as an overlay view for the given article and overlay.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
	private final Article _article;
	private final Overlay _overlay;

	public CrossfadeOverlayView(
			Context context,
			LoadPriority.ContentType contentType,
			IContent topChild,
			IContent activeChild,
			IContent bottomChild,
			SignalFactory signalFactory,
			Article article,
			Overlay overlay,
			int priority) {
		// All crossfade behavior comes from the superclass; this constructor adds only the two
		// fields.
		super(context, contentType, topChild, activeChild, bottomChild, signalFactory, priority);

		_article = article;
		_overlay = overlay;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

}
