package issf.issfnews.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.jsapi.ReadingApiMediator;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.web.DpsWebChromeClient;
import issf.issfnews.android.web.WebViewUtils;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Base of the web views that show folio content: HTML articles and web overlays. It applies the
 * viewer's web settings, installs the viewer's web view client and the JavaScript bridge, and
 * loads or unloads its page when the subclass's lifecycle delegate asks for it. The view stays
 * hidden (blocked by itself) until its page has finished loading.
 * <p/>
 * Touches: the page sees each gesture first. The bridge scripts report the page's touch events
 * back (JavascriptEventToViewerGesture), and the gesture then goes either to the page
 * (GestureTarget.WEBVIEW) or to the central gesture detector (GestureTarget.CENTRAL). Events handed
 * to the central detector carry raw screen coordinates.
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public abstract class DpsAbstractWebView extends WebView implements IContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Name under which the bridge scripts in assets/webview reach DpsWebViewJavascriptInterface.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "_dps_viewer_bridge";

    /**
     * Name under which trusted content reaches the reading API, the same bridge name the HTML
     * library uses.
     */
    private static final String READING_API_INTERFACE_NAME = "_adobedps_native_bridge";

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    WebViewUtils _webViewUtils;

    /**
     * Anchor to show when the page is next loaded; it is used once.
     */
    protected final AtomicReference<String> _namedAnchor = new AtomicReference<String>();
    protected Uri _uri;
    protected boolean _scaleContentToFit;
    protected boolean _useTransparentBackground;
    protected boolean _userInteractionEnabled;
    /**
     * Set by the subclass constructor.
     */
    protected ContentLifecycleDelegate _lifecycleDelegate;

    private final DpsWebViewGestureListener _gestureListener;

    private boolean _contentLoaded = false;
    private boolean _forceNextReload = false;

    // The bridge reads these from its own thread.
    private volatile GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private volatile boolean _downReturned = false;
    private volatile float _downX;
    private volatile float _downY;
    private volatile float _latestX;
    private volatile float _latestY;

    // Guarded by this; each is handed out once.
    private MotionEvent _latestDownEvent;
    private MotionEvent _latestUpEvent;

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity == getContext()) {
                onPause();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity == getContext()) {
                onResume();
            }
        }
    };

    /**
     * @param webViewId the id the JavaScript bridge reports for this view ("HTMLArticle" or the
     *                  overlay id)
     * @param activityLifecycleService pauses and resumes the page with its activity
     */
    protected DpsAbstractWebView(Context context, String webViewId, ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Subclass fields are injected here as well, so subclass constructors can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
        addJavascriptInterface(
                new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), webViewId),
                JAVASCRIPT_INTERFACE_NAME);

        _gestureListener = new DpsWebViewGestureListener(this);

        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /**
     * Exposes the reading API to the page, for trusted content only. Takes effect from the next
     * page load.
     */
    public void setReadingApiEnabled(boolean enabled) {
        if (enabled) {
            addJavascriptInterface(new ReadingApiMediator(this), READING_API_INTERFACE_NAME);
        } else {
            removeJavascriptInterface(READING_API_INTERFACE_NAME);
        }
    }

    /**
     * Loads the page from _uri, at the named anchor if one is set. Does nothing while the page is
     * loaded, unless forceNextReload was called since.
     *
     * @return true if loading started
     */
    public boolean loadContent() {
        if (_contentLoaded && !_forceNextReload) {
            return false;
        }
        _contentLoaded = true;
        _forceNextReload = false;

        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        WebSettings settings = getSettings();
        settings.setUseWideViewPort(_scaleContentToFit);
        settings.setLoadWithOverviewMode(_scaleContentToFit);

        String anchor = _namedAnchor.getAndSet(null);
        Uri uri = anchor == null ? _uri : _uri.buildUpon().fragment(anchor).build();
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent: %s", uri);
        loadUrl(uri.toString());
        return true;
    }

    /**
     * Drops the page and hides the view until the next load.
     */
    public void unloadContent() {
        if (_contentLoaded) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent: %s", _uri);
            _contentLoaded = false;
            _forceNextReload = false;
            stopLoading();
            loadUrl("about:blank");
            _lifecycleDelegate.addVisibilityBlocker(this);
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    /**
     * Makes the next loadContent load the page again even though it is loaded.
     */
    public void forceNextReload() {
        _forceNextReload = true;
    }

    /**
     * Called by DpsWebViewClient once the page has loaded and the bridge scripts are in: the view
     * is shown and reports itself ready.
     */
    public void onPageFinished() {
        if (_contentLoaded) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * The page is laid out to the view's own size (fitted to it when _scaleContentToFit is set), so
     * there is nothing to scale here. Subclasses that scale themselves override this.
     */
    public void setScalingFactor(float scale, float minimumScale, Rect visibleRectWhenScaled, boolean force) {
    }

    // <editor-fold desc="---> TOUCH RELAY <---">

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without user interaction the touch goes on to the parents and the central detector.
        if (!_userInteractionEnabled) {
            return false;
        }

        _latestX = event.getRawX();
        _latestY = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _gestureTarget = GestureTarget.UNKNOWN;
                _downReturned = false;
                _downX = _latestX;
                _downY = _latestY;
                setLatestDownEvent(copyWithRawLocation(event));
                setLatestUpEvent(null);
                break;

            case MotionEvent.ACTION_UP:
                // The bridge hands the up to the central detector once the page has seen it.
                if (_gestureTarget != GestureTarget.CENTRAL) {
                    setLatestUpEvent(copyWithRawLocation(event));
                }
                break;

            default:
                break;
        }

        // Once the central detector owns the gesture, the page gets no more of it.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            MotionEvent relayed = copyWithRawLocation(event);
            _centralGestureDetector.onTouchEvent(relayed);
            relayed.recycle();
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Hands the event to the page itself, bypassing the relay.
     */
    public void consumeTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
    }

    public void setGestureTarget(GestureTarget target) {
        _gestureTarget = target;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    /**
     * Set by the bridge when the page has seen the gesture's touchstart (API level 15 only); cleared
     * on each new gesture.
     */
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
    }

    /**
     * @return the gesture's down event (raw coordinates), or null if it was already handed out;
     *         the caller recycles it
     */
    public synchronized MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent event = _latestDownEvent;
        _latestDownEvent = null;
        return event;
    }

    /**
     * @return the gesture's up event (raw coordinates), or null if there is none yet or it was
     *         already handed out
     */
    public synchronized MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent event = _latestUpEvent;
        _latestUpEvent = null;
        return event;
    }

    /**
     * @return the raw x of the latest touch event
     */
    public float getLatestX() {
        return _latestX;
    }

    /**
     * @return the raw y of the latest touch event
     */
    public float getLatestY() {
        return _latestY;
    }

    /**
     * @return true if the pointer has moved horizontally since the gesture's down
     */
    public boolean isOffsetX() {
        return _latestX != _downX;
    }

    /**
     * @return true if the pointer has moved vertically since the gesture's down
     */
    public boolean isOffsetY() {
        return _latestY != _downY;
    }

    private synchronized void setLatestDownEvent(MotionEvent event) {
        if (_latestDownEvent != null) {
            _latestDownEvent.recycle();
        }
        _latestDownEvent = event;
    }

    private synchronized void setLatestUpEvent(MotionEvent event) {
        if (_latestUpEvent != null) {
            _latestUpEvent.recycle();
        }
        _latestUpEvent = event;
    }

    private static MotionEvent copyWithRawLocation(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getRawX(), event.getRawY());
        return copy;
    }

    // </editor-fold>

    // <editor-fold desc="---> GESTURES <---">

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // </editor-fold>

    // <editor-fold desc="---> ICONTENT <---">

    @Override
    public View getView() {
        return this;
    }

    /**
     * A web view keeps its own layer type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * The page is loaded while near or in view; it costs about one ARGB bitmap of the view's size.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return getWidth() * getHeight() * 4;
            default:
                return 0;
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    // </editor-fold>
}
