/*
 * Shows an HTML asset in a web view. The constructor validates the asset, copies its uri and
 * display flags into inherited fields, builds a lifecycle delegate through the injected factory,
 * and blocks its own visibility. navToNamedAnchor jumps to an anchor by running JavaScript on the
 * main thread. An optional analytics tracker is attached by setAnalyticsContentTracker and dropped
 * by detachAnalyticsContentTracker. While attached, it receives every vertical scroll offset and,
 * at most once per attachment, the content and view heights.
 */
package issf.issfnews.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import issf.issfnews.android.analytics.AnalyticsFolioController;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.concurrent.CalledFromWrongThreadException;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.webview.DpsAbstractWebView;

import javax.inject.Inject;

/** Web view that displays an HTML asset. */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
	
	// injected
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;
	
	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	
	private boolean _shouldNotifyContentHeightChanges;
	private AnalyticsFolioController _analyticsContentTracker;
	
	public HtmlAssetView(
		final Context context, final Asset asset,
		final LoadPriority.ContentType contentType, final String namedAnchor,
		final boolean enableJavascriptMimetypeText,
		final SignalFactory signalFactory,
		final ActivityLifecycleService activityService
	) {
		super(context, "HTMLArticle", activityService);
		
		// A null asset or a null asset size throws IllegalArgumentException before any field is
		// assigned.
		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}
		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}
		
		_asset = asset;
		_contentType = contentType;
		
		_namedAnchor.set(namedAnchor);
		
		_uri = _asset.uri;
		
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;
		// The injected factory must already be set when the constructor reaches this line, or
		// creating the delegate throws a NullPointerException.
		_lifecycleDelegate =
			_contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(
				this,
				_contentType,
				signalFactory);
		// The view starts out blocking its own visibility, and nothing in this class removes that
		// blocker.
		_lifecycleDelegate.addVisibilityBlocker(this);
		
		setReadingApiEnabled(enableJavascriptMimetypeText);
	}
	
	@Override
	public void setViewportWhenScaled(final Rect viewportRectWhenScaled, final boolean force) {
		
		// empty
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void navToNamedAnchor(final String namedAnchor) {
		
		// if not on main thread
		if (!_threadUtils.isMainThread()) {
			// A call from any other thread throws before the web view is touched.
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}
		
		// escape the anchor so it stays inside the javascript string literal
		final String escapedAnchor = namedAnchor == null ? null : namedAnchor
			.replace("\\", "\\\\")
			.replace("\"", "\\\"")
			.replace("\n", "\\n")
			.replace("\r", "\\r");
		// For example, the anchor ab"c becomes window.location.hash="ab\"c"; and a null anchor
		// puts the text null inside the quotes.
		final String javascript = "window.location.hash=\"" + escapedAnchor + "\";";
		
		// if android version doesn't support javascript evaluation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			
			// use deprecated method
			loadUrl("javascript:" + javascript);
		}
		
		// else
		else {
			// The callback is null, so the script's result is discarded.
			evaluateJavascript(javascript, null);
		}
	}
	
	public void setAnalyticsContentTracker(
		final AnalyticsFolioController contentTracker,
		final boolean shouldNotifyContentHeightChanges
	) {
		// Passing a null tracker disables both reports, because invalidate and onScrollChanged
		// each check for null first.
		_analyticsContentTracker = contentTracker;
		_shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void invalidate() {
		super.invalidate();
		
		// if should notify content height changes
		if (
			_analyticsContentTracker != null
			&& _shouldNotifyContentHeightChanges
		) {
			
			// if the content height is now known
			final int contentHeight = getContentHeight();
			final int viewHeight = getHeight();
			if (
				contentHeight > 0
				&& viewHeight > 0
			) {
				
				// The flag is cleared before reporting so the heights are sent only once. While
				// the content height is still 0, for example during loading, nothing is sent and
				// the check repeats on the next invalidate.
				_shouldNotifyContentHeightChanges = false;
				_analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewHeight);
			}
		}
	}

	@Override
	public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// if content tracker is valid
		if (_analyticsContentTracker != null) {
			// Only the new vertical offset t is forwarded, and horizontal scrolling is ignored.
			_analyticsContentTracker.markPageViewedForHtmlContent(t);
		}
	}
	
	public void detachAnalyticsContentTracker() {
		// Both fields are reset so that invalidate and onScrollChanged stop reporting until a
		// tracker is attached again.
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}
}
