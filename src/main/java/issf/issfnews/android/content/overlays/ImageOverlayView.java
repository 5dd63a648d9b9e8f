/*
 * Draws an image overlay backed by a raster or PDF asset, using either the AssetView behaviour or,
 * when asset scaling is off, its own layout. In that case the constructor takes the overlay's
 * bounds for the given orientation and the asset's declared size, sets a scaling adjuster and
 * configures the renderer. onSizeChanged keeps the screen rect and the renderer window in step
 * with the view. onDraw swaps in the latest posted bitmap, computes the target rects through
 * updateRects and paints the bitmap with the overlay's background color around it. The rect and
 * dimension fields are null when asset scaling is on and are touched only on the other path.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import issf.issfnews.android.content.AbstractRenderer;
import issf.issfnews.android.content.AssetView;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.ImageOverlay;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.image.RefCountedPdfBitmap;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.PdfUtils;

public class ImageOverlayView
extends AssetView
implements IOverlayView {
	
    private final Article _article;
	private final ImageOverlay _overlay;
    /**
     * Chooses between the base class's sizing and drawing and the custom path below, and is fixed
     * at construction.
     */
    private final boolean _useAssetScaling;

    // Only used when asset scaling is off
    private final Rect _screenRect;
    /**
     * Declared size of the source page or image; it is replaced by a rendered PDF bitmap's crop
     * box when one is available.
     */
    private final Rect _cropBox;
    /**
     * The area the scaled asset occupies inside the screen rect; the background color is painted
     * around it.
     */
    private final Rect _overlayRect;
    /**
     * Reused on every draw for the background bands around the overlay.
     */
    private final Background _background = new Background();
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;

	public ImageOverlayView(Context context,
                            Article article,
                            ImageOverlay overlay,
                            Asset asset,
                            Orientation orientation,
                            AbstractRenderer renderer,
                            LoadPriority.ContentType rendererContentId,
                            SignalFactory signalFactory,
                            boolean useAssetScaling) {
        super(context,
                asset,
                renderer,
                rendererContentId,
                signalFactory);

        if(article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if(overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

		_article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        if(_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect =  null;
            _overlayDimensions = null;
            _assetDimensions = null;
        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            // Any orientation other than PORTRAIT uses the landscape bounds.
            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            } else {
                _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            }

            // For a raster asset, the declared size is taken from the overlay's asset for this
            // orientation instead, and construction fails if that asset has no size.
            if (_asset instanceof RasterAsset) {
                Asset pdfAsset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
                if (pdfAsset.size == null) {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            // Example: an overlay of 1024x768 over an asset of 2048x1024 gives scaleX 0.5 and
            // scaleY 0.75, and the smaller value, 0.5, fits both dimensions. With NONE the
            // adjuster keeps the base class value.
            if(_overlay.scalingBehavior != ScalingBehavior.NONE) {
                float scaleX = _overlayDimensions.width / (float) _assetDimensions.width;
                float scaleY = _overlayDimensions.height / (float) _assetDimensions.height;
                _scalingFactorAdjuster = Math.min(scaleX, scaleY);
            }

            // The renderer receives the same declared size and window that updateRects uses, so
            // its layout matches the rects drawn here.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
	}

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        if(_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // The screen rect follows the real view size, replacing the overlay bounds set in the
            // constructor, and the renderer window follows it too.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
                    true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(_useAssetScaling) {
            super.onDraw(canvas);
        } else {
            // Takes over the newest posted bitmap and releases the one drawn before it, so only
            // one bitmap is held for drawing.
            if(_postedBitmap != null) {
                if(_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            if (_renderer.isViewportScalable()) {
                if (_canvasBitmap != null
                        && _canvasBitmap.getViewport() != null && !_canvasBitmap.getViewport().isEmpty() //We need to have a layout set calculated to be able to decide whether to paint or not
                        && _scalingFactor != _anchorScalingFactor //If we're in an active scale state
                        && _canvasBitmap.getScalingFactor() == _scalingFactor) { //And the bitmap was created for the current scale factor
                    updateRects(_canvasBitmap.getViewport());
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    //If this _rasterView is wants to support zooming and is not supposed to paint at this time we leave the slate blank
                    //this prevents the highly blurred super scaled image from being painted
                    canvas.drawColor(Color.TRANSPARENT);
                }
            } else {
                //Make sure that the overlay ImageView is drawn consitently with the renderer
                updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());
                // Fills the four bands around the overlay rect with the overlay background, then
                // draws the bitmap, or the PDF background color while no bitmap is ready.
                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
                if(_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // The clip keeps the PDF background color inside the bitmap rect, so the bands
                    // just painted stay visible.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int overlayColor) {
        // Splits the canvas outside overlayRect into non-overlapping bands: full-width above and
        // below, and left and right only as tall as the overlay. Example: a canvas of 800x600 with
        // overlay (100,50,700,550) gives above 800x50, bottom 800x50, left 100x500 and right
        // 100x500.
        _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
        _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);
        _background.paint.setColor(overlayColor);

        // Empty bands, such as when the overlay touches a canvas edge, are skipped.
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }
        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }
        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }

    private void updateRects(Rect renderedViewport) {
        Rect posterCropBox = null;
        // A rendered PDF bitmap's crop box, if present and not empty, replaces the declared crop
        // box and stays in place for later draws.
        if(_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
            posterCropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
        }

        if (posterCropBox != null && !posterCropBox.isEmpty()) {
            _cropBox.set(posterCropBox);
        }

        // Null while the screen rect or the crop box is empty; the overlay rect is then empty too.
        Rect overlayRect = PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()),
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior,
                _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification);
        if (overlayRect != null) {
            _overlayRect.set(overlayRect);
        } else {
            _overlayRect.setEmpty();
        }

        int left = _overlayRect.left;
        int top = _overlayRect.top;

        // The bitmap rect starts at the overlay's top-left corner but is never placed above or to
        // the left of the rendered viewport's origin.
        if(renderedViewport != null && !renderedViewport.isEmpty()) {
            left = Math.max(left, renderedViewport.left);
            // This is .top when it needs to be aligned to the viewport
            top = Math.max(top, renderedViewport.top);
        }

        // A zoomable PDF bitmap is drawn at its own pixel size; otherwise it is stretched to the
        // size of the overlay rect.
        if(_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            _canvasBitmapRect.set(left, top, left + _canvasBitmap.getBitmap().getWidth(), top + _canvasBitmap.getBitmap().getHeight());
        } else {
            _canvasBitmapRect.set(left, top, left + _overlayRect.width(), top + _overlayRect.height());
        }

        //==== Snap edges within 3 pixels to the screen rect when overlay and asset dimensions match ===
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
                && _overlayDimensions.equals(_assetDimensions)
                && Math.abs(_assetDimensions.width - _cropBox.width()) < 3
                && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            // Example: with a screen rect 0 to 1024 wide and a bitmap rect from left 2 to right
            // 1023, both edges snap to 0 and 1024. The overlay rect then follows, so the
            // background bands do not cover the snapped edges.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

            _overlayRect.set(_canvasBitmapRect);
        }
    }
	
	@Override
	public ImageOverlay getData()
	{
		return _overlay;
	}
	
	@Override
	public Article getArticle() {
		return _article;
	}

    /**
     * Holds the four band rects and the paint that paintBackgroundColor reuses.
     */
    private class Background {
        public final Rect above;
        public final Rect bottom;
        public final Rect left;
        public final Rect right;
        public final Paint paint;

        private Background() {
            above = new Rect();
            bottom = new Rect();
            left = new Rect();
            right = new Rect();
            paint = new Paint();
        }
    }
}
