/*
 * Web overlay view that places one folio webview overlay inside an article and reports its use
 * through an OverlayTracker. The constructor copies display flags and the URI from the overlay
 * model into the base web view, then builds a lifecycle delegate from the injected factory and
 * registers itself as one of that delegate's visibility blockers. Scrolling is blocked while the
 * shared gesture detector reports a pinch in progress. setScalingFactor shrinks or grows the view
 * around its top-left corner and resizes the layout by the inverse factor, so the on-screen
 * footprint stays the same while the web content is drawn at a different scale.
 */
package issf.issfnews.android.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.IScalableContent;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory;
import issf.issfnews.android.content.overlays.IOverlayDataStore;
import issf.issfnews.android.content.overlays.IOverlayView;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.WebviewOverlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * JavaScript is enabled in the base web view, so this suppresses the lint warning for that
 * setting.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
    /**
     * Created once per view and stopped in unloadContent; the overlay type is fixed as WEBVIEW.
     */
    private final OverlayTracker _tracker;
    private final WebviewOverlay _overlay;
    private final Article _article;
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @SuppressWarnings("deprecation")
    public WebOverlayView(final Context context, final Article article, final WebviewOverlay overlay, final IOverlayDataStore dataStore,
                          final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory)
    {
        super(context, overlay.id, activityLifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        // get data
        _overlay = overlay;
        _article = article;

        // webview uri from overlay
        _uri = _overlay.uri;

        // set default properties
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        // set content description for automation
        if (_overlay.contentDescriptionForAutomation != null)
        {
            // Applied only when the overlay supplies a description, so any existing description is
            // left in place otherwise.
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // create lifecycle delegate (lifecycle of overlay)
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay,
                _backgroundExecutor, activityLifecycleService, signalFactory);

        // register this view as a visibility blocker of its lifecycle delegate
        _lifecycleDelegate.addVisibilityBlocker(WebOverlayView.this);

        // Enables the reading API only for overlays whose model flag isTrustedContent is set.
        setReadingApiEnabled(_overlay.isTrustedContent);

        // pivot point for scaling
        this.setPivotX(0);
        // With the pivot at (0,0), setScaleX/Y keep the top-left corner fixed, so the resized
        // layout and the scaled drawing share the same origin.
        this.setPivotY(0);
    }

    public WebviewOverlay getFolioOverlay()
    {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return this._tracker;
    }

    @Override
    public void unloadContent()
    {
        super.unloadContent();
        // Tracking stops after the base class has unloaded the content, so every unload ends the
        // tracked session.
        this._tracker.trackStop();
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public void scrollBy(int x, int y)
    {
        // Scrolling is ignored while a pinch is in progress, so a zoom gesture does not also pan
        // the page.
        if (this._centralGestureDetector.isScaling() == false)
        {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y)
    {
        if (this._centralGestureDetector.isScaling() == false)
        {
            super.scrollTo(x, y);
        }
    }

    /**
     * Unscaled layout size, captured from the layout params the first time a scale change finds it
     * below 1 pixel.
     */
    private int _origWidth;
    private int _origHeight;
    /**
     * Starts at 0, so the first call always counts as a change unless the ratio itself is 0.
     */
    private float _localScalingFactor;

    @Override
    public void setScalingFactor(final float scalingReferenceLevel, final float scalingFactor, final Rect viewportRect, final boolean animated)
    {
        super.setScalingFactor(scalingReferenceLevel, scalingFactor, viewportRect, animated);

        final float oldScalingFactor = _localScalingFactor;
        // Ratio of the requested factor to the reference level, e.g. factor 1 at reference 2 gives
        // 0.5.
        _localScalingFactor = scalingFactor / scalingReferenceLevel;

        // Float.compare skips the work when the ratio is unchanged, so the layout params are not
        // rewritten on every call.
        if (Float.compare(_localScalingFactor, oldScalingFactor) != 0)
        {
            this.setScaleX(_localScalingFactor);
            this.setScaleY(_localScalingFactor);

            if (getLayoutParams()!=null)
            {
                if (_origHeight < 1)
                {
                    _origHeight = getLayoutParams().height;
                }
                if (_origWidth < 1)
                {
                    _origWidth = getLayoutParams().width;
                }

                // The layout is divided by the ratio so the scaled view keeps its original
                // footprint: width 300 at ratio 0.5 becomes 600 in layout and 300 on screen.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }

    /**
     * Ignores the request, so this view's scaling depends only on setScalingFactor.
     */
    @Override
    public void setViewportWhenScaled(final Rect viewportWhenScaled, final boolean blockInteractionWhenScaled)
    {
    }

}
