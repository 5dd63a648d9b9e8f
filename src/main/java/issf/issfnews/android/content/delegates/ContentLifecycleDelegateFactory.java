package issf.issfnews.android.content.delegates;

import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.overlays.web.WebOverlayView;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of a dependecy injection factory.
 */
@Singleton
public class ContentLifecycleDelegateFactory {
	
	/**
	 * No-argument injectable constructor. The factory holds no state, so one singleton can serve
	 * every view.
	 */
	@Inject
	public ContentLifecycleDelegateFactory() {}

	/**
	 * Creates a new HtmlAssetLifecycleDelegate instance.
	 * 
	 * @param content		the HtmlAssetView which this delegate represents
	 * @param contentType	the type of content, see {@link LoadPriority.ContentType}
	 * @return				a HtmlAssetLifecycleDelegate instance
	 */
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView content,
			LoadPriority.ContentType contentType, SignalFactory factory) {
		// Each call builds a new delegate bound to the given view, so delegates are not shared
		// between views.
		return new HtmlAssetLifecycleDelegate(content, contentType, factory);
	}
	
	/**
	 * Creates a new instance of a WebOverlayLifecycleDelegate.
	 * 
	 * @param content			the WebOverlayView which this delegate represents
	 * @param shouldAutoStart	flag as to whether this content should auto start
	 * @param autoStartDelay	if auto start is true, this is the auto start delay
	 * @return					a WebOverlayLifecycleDelegate instance
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView content,
			boolean shouldAutoStart, final int autoStartDelay, Executor executor, ActivityLifecycleService appLifecycleService, SignalFactory factory) {
		// autoStartDelay goes to the superclass and is also kept by the delegate. That delegate
		// loads immediately only when the delay is 0.
		return new WebOverlayLifecycleDelegate(content, shouldAutoStart, autoStartDelay, executor, appLifecycleService, factory);
	}
}
