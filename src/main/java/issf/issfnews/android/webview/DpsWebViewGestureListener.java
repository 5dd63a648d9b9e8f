/*
 * Gesture listener attached to a DpsAbstractWebView that decides which touches the view keeps.
 * While the view is hidden, it claims every touch. A single tap on a hidden view loads its
 * content, and for a web overlay with an http URI the click is reported to TrackerService. Scroll
 * moves always pass through unchanged.
 */
package issf.issfnews.android.webview;

import android.view.MotionEvent;
import android.view.View;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.analytics.UrlDestination;
import issf.issfnews.android.content.overlays.web.WebOverlayView;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.WebviewOverlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    @Inject
    TrackerService _trackerService;

    /**
     * Package-private, so only classes in this package can create it. The tracker is injected at
     * once from the application graph.
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // consume the event while the WebView is hidden; otherwise only when
        // UserInteraction is currently enabled for this WebView
        if (_dpsWebView instanceof WebOverlayView) {
            WebOverlayView wov = (WebOverlayView) _dpsWebView;
            // Every down event on a WebOverlayView starts its tracker with false, whether or not
            // the event is kept.
            wov.getTracker().trackStart(false);
        }
        // For example, a view that is INVISIBLE or GONE returns true. A VISIBLE view returns true
        // only if user interaction is enabled.
        return _dpsWebView.getVisibility() != View.VISIBLE ? true : _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // a tap on the hidden WebView loads its content and is handled
        boolean gestureHandled = _dpsWebView.getVisibility() != View.VISIBLE;
        if (gestureHandled) {
            // If the content was loaded, track the click on its URL
            boolean contentInitialized = _dpsWebView.loadContent();
            if (contentInitialized && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                // Only http-style URIs are counted as URL clicks. Other schemes load without
                // tracking.
                if (UriUtils.isHttpUri(overlay.uri)) {
                    _trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
                }
            }
        }
        return gestureHandled;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D move) {
        // Logs the move and returns it unchanged, so scrolling is never limited.
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", move.x, move.y);
        return move;
    }
}
