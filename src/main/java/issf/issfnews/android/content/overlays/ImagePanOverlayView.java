package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.AssetView;
import issf.issfnews.android.content.CrossfadeView;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.ImagePanOverlay;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Pannable, scalable view of an overlay's image or PDF asset. It starts disabled with the content
 * hidden. A single tap enables it; a double tap or unfocus disables it again and resets scale and
 * scroll.
 */
public class ImagePanOverlayView implements IOverlayView {
  // --- Injected Dependencies ---
  @Inject
  ViewFactory _viewFactory;
  @Inject
  FolioViewUtils _folioViewUtils;
  @Inject
  RendererFactory _rendererFactory;
  // --- State ---
  private final Article _article;
  private final ImagePanOverlay _overlay;
  private final IContent _contentView;
  // Lifecycle events sent to the overlay view are relayed to _contentView via this
  // delegate. Focus events are not forwarded to the content view.
  private final ContentLifecycleDelegate _lifecycleDelegate;
  private final ScrollView2D _scrollView;
  // Whether or not the image can be scaled at all
  private final boolean _scalingEnabled;
  private final int _initialScrollX;
  private final int _initialScrollY;

  public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay,
                             Orientation orientation, SignalFactory sf) {
    // Check args and inject dependencies
    if (context == null || article == null || overlay == null || orientation == null) {
      throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
    }
    // Must run before the injected factories and utils below are used, or they are still null.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _article = article;
    _overlay = overlay;
    // if the author didn't specify the viewport, we just default to the full size of the image.
    Asset asset;
    Rect viewport;
    if (orientation == Orientation.LANDSCAPE) {
      asset = _overlay.landscapeAsset;
      viewport = _overlay.landscapeInitialViewport == null ?
              new Rect(0, 0, asset.size.width, asset.size.height) :
              _overlay.landscapeInitialViewport;
    } else if (orientation == Orientation.PORTRAIT) {
      asset = _overlay.portraitAsset;
      viewport = _overlay.portraitInitialViewport == null ?
              new Rect(0, 0, asset.size.width, asset.size.height) :
              _overlay.portraitInitialViewport;
    } else {
      throw new IllegalArgumentException("Unexpected orientation: " + orientation);
    }
    // We create the view hierarchy depending on the asset type. For images, we just
    // render the bitmap. For PDFs, we do a 2-stage load, first loading a scale-1
    // view of the image, and then crossfading to a higher-res pass when ready.
    if (asset instanceof RasterAsset) {
      // Raster assets need only one view at the asset's own size.
      _contentView = new AssetView(context, asset,
              _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, sf);
    } else if (asset instanceof PdfAsset) {
      AssetView proxyView = new AssetView(context, asset,
              _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, sf);
      AssetView highResView = new AssetView(context, asset,
              _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true),
              LoadPriority.ContentType.OVERLAY_VIEWPORT, sf);
      _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY,
              null, proxyView, highResView, sf, 200);
    } else {
      throw new IllegalArgumentException("Unhandled asset type " + asset);
    }
    // Each forwarded event runs the overlay's own handling first, then passes the event to the
    // content view.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, sf) {
      @Override
      public void onInView() {
        super.onInView();
        _contentView.getLifecycleDelegate().onInView();
      }

      @Override
      public void onNear(int offset, WindowLocation location) {
        super.onNear(offset, location);
        _contentView.getLifecycleDelegate().onNear(offset, location);
      }

      @Override
      public void onFar(int offset, WindowLocation location) {
        super.onFar(offset, location);
        _contentView.getLifecycleDelegate().onFar(offset, location);
      }

      @Override
      public void onOutside() {
        super.onOutside();
        _contentView.getLifecycleDelegate().onOutside();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        _contentView.getLifecycleDelegate().onExitFar();
      }

      // Focus events are not forwarded to the content view. Unfocusing resets the
      // overlay to its disabled state.
      @Override
      public void onFocus() {
        super.onFocus();
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        // Losing focus also hides the content and resets scale and scroll, so the overlay reopens
        // at its initial viewport.
        setOverlayEnabled(false);
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        // Always reports FULL, whatever the content view's readiness.
        return IContentLifecycle.ReadyState.FULL;
      }
    };
    // Create a ScrollView2D so we can pan and scale the image itself to fill the
    // whole view.
    _scrollView = _viewFactory.createScrollView(context);
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
    Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
    float widthPx = bounds.width();
    float heightPx = bounds.height();
    // Asset pixels per overlay pixel. For example, a 2000px-wide asset in 500px bounds gives 4.0.
    float widthScale = asset.size.width / widthPx;
    float heightScale = asset.size.height / heightPx;
    _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, bounds.width(),
            widthScale,
            bounds.height(), heightScale);
    // The scale-to-fit scale where the image fills the entire parent, in either the
    // x or y axis.
    float defaultScale = Math.min(Math.max(widthPx / asset.size.width,
            heightPx / asset.size.height), 1.0f);
    // The scale at which the viewport covers the full parent. The larger of the
    // horizontal/vertical requirements is selected but clamped so it is always
    // at least defaultScale, and clamped so it is never more than 1.
    float minScale = Math.min(Math.max(Math.max(widthPx / viewport.width(),
            heightPx / viewport.height()), defaultScale), 1.0f);
    // The content is sized to the asset's native pixels, so scale 1 shows the asset at full size.
    _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
    // When the cover scale clamps to 1, the lower and upper limits are both 1, so scaling is
    // turned off. For example, with a 400x300 asset in 500x400 bounds, max(1.25, 1.33) is clamped
    // to 1.
    _scalingEnabled = (defaultScale != 1.0f);
    _scrollView.setScalingEnabled(_scalingEnabled);
    // The maximum scale is 1 (asset at scale 1).
    _scrollView.setScalingLimits(defaultScale, 1.0f, minScale, true);
    // Double taps are handled by the gesture listener below.
    _scrollView.setDoubletapEnabled(false);
    // Set up the scroll position to match the viewport, using the anchor point to
    // pin the scaled viewport.
    _initialScrollX = (int) (viewport.left + bounds.width() * _overlay.anchorPoint.x * (minScale - 1));
    _initialScrollY = (int) (viewport.top + bounds.height() * _overlay.anchorPoint.y * (minScale - 1));
    _scrollView.setVerticalScrollBarEnabled(false);
    _scrollView.setHorizontalScrollBarEnabled(false);
    _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean didConsumeTap = false;
        // If the scroll view is not currently enabled, a single tap enables
        // interaction with the scroll view.
        if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
          setOverlayEnabled(true);
          didConsumeTap = true;
        }
        return didConsumeTap;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        boolean didConsumeTap = false;
        // If the scroll view is currently enabled, a double tap disables
        // interaction with the scroll view.
        if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
          setOverlayEnabled(false);
          didConsumeTap = true;
        }
        return didConsumeTap;
      }
    });
    // Start in the disabled state.
    setOverlayEnabled(false);
  }

  /**
   * Toggle interaction with the overlay. When enabled, the content is shown and
   * scrolling and scaling are allowed. When disabled, the content is hidden, scrolling
   * and scaling are turned off, and the view is reset to the default scale and the
   * initial scroll position.
   *
   * @param shouldBeEnabled Pass in true to enable interaction, false to disable it.
   */
  private void setOverlayEnabled(boolean shouldBeEnabled) {
    if (shouldBeEnabled) {
      _scrollView.getContentView().setVisibility(View.VISIBLE);
      _scrollView.setScrollingEnabled(true);
      // Restores the computed flag rather than true, so an asset that cannot scale stays
      // unscalable.
      _scrollView.setScalingEnabled(_scalingEnabled);
    } else {
      _scrollView.getContentView().setVisibility(View.INVISIBLE);
      _scrollView.setScrollingEnabled(false);
      _scrollView.setScalingEnabled(false);
      // The scale is reset first because the target scroll position is in scaled coordinates. Any
      // running animation is ended before the scroll is set.
      _scrollView.setScaleToDefault();
      _scrollView.finishAnimation();
      _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
    }
  }

  // --- IOverlayView implementation ---
  @Override
  public View getView() {
    return _scrollView;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public boolean setLayerType(int layerType) {
    // Layer type and memory both come from the content view; the scroll view adds nothing to
    // either.
    return _contentView.setLayerType(layerType);
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    return _contentView.getMemoryEstimate(state);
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
