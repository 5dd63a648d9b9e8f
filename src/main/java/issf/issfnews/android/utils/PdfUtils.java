package issf.issfnews.android.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HorizontalJustification;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.foliomodel.VerticalJustification;
import issf.issfnews.android.image.BitmapFactory;

/**
 * Geometry helpers that place a PDF page overlay inside its window, in logical pixels.
 */
public class PdfUtils {

    // Whether to engrave the render duration onto rendered pages.
    public static boolean engraveRenderedDuration = false;

    // Enable the use of MuPDF to render pages to images.
    public static boolean enableMuPDF = true;

    /**
     * Calculate what offset is necessary to draw the overlay to the canvas while maintaining the
     * centered position regardless of whether the pdf unfolds vertically or horizontally.
     * @param windowSize Size of the PdfWindow
     * @param cropBoxSize Cropbox size of the pdf
     * @param pageScalingBehavior scaling behavior Auto/Isomorphic/Anisomorphic
     * @param pageScale scale for the pdf page
     * @param verticalJustification top/middle/bottom
     * @param horizontalJustification left/middle/right
     * @return Rect containing offset plus size, or null if a size is missing
     */
    public static Rect calculateOverlayRect(@NonNull Dimension windowSize,
                                        @NonNull Dimension cropBoxSize,
                                        @NonNull ScalingBehavior pageScalingBehavior,
                                        double pageScale,
                                        final VerticalJustification verticalJustification,
                                        final HorizontalJustification horizontalJustification) {
        // Stays null when either size is missing, and callers get that null back.
        Rect result=null;
        if(windowSize==null || windowSize.isNull()){
            DpsLog.e(DpsLogCategory.PDF,
                    "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if(cropBoxSize==null || cropBoxSize.isNull()){
            DpsLog.e(DpsLogCategory.PDF,
                    "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
        else {
            // Example: window 1000x800 and crop box 500x500 give zoomX 2 and zoomY 1.6. ISOMORPHIC
            // uses 1.6 on both axes for 800x800, centered at Rect(100, 0, 900, 800). ANISOMORPHIC
            // gives 1000x800. Any other behavior uses pageScale on both axes.
            final double zoomX = (double) windowSize.width / cropBoxSize.width;
            final double zoomY = (double) windowSize.height / cropBoxSize.height;
            double zoom = pageScale;
            double widthZoom = pageScale;
            if (pageScalingBehavior == ScalingBehavior.ISOMORPHIC) {
                // Automatically scale so that pages are being displayed with the
                // same aspectRatio as the cropBox and maximizes the available pdfWindow size.
                zoom = Math.min(zoomX, zoomY);
                widthZoom = zoom;
            } else if (pageScalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // Automatically scale the pages to fill the whole pdfWindow.
                zoom = zoomY;
                widthZoom = zoomX;
            }
            // Clamping to the window keeps the offsets below from going negative.
            final int zoomedWidth = (int) Math.min(Math.round(widthZoom * cropBoxSize.width), windowSize.width);
            final int zoomedHeight = (int) Math.min(Math.round(zoom * cropBoxSize.height), windowSize.height);
            int y;
            if (verticalJustification == VerticalJustification.TOP) {
                y = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                y = windowSize.height - zoomedHeight;
            } else {
                // Integer division puts an odd leftover pixel below the content. A 1-pixel gap
                // gives y = 0.
                y = (windowSize.height - zoomedHeight) / 2;
            }
            int x;
            if (horizontalJustification == HorizontalJustification.LEFT) {
                x = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                x = windowSize.width - zoomedWidth;
            } else {
                x = (windowSize.width - zoomedWidth) / 2;
            }
            //The rect its a rect of logicalPixels
            result = new Rect(x, y, x+zoomedWidth,
                    y+ zoomedHeight);
        }
        return result;
    }

    /**
     * Returns the visible part of the overlay in the overlay's own coordinates. The size always
     * comes from pageScale, while the offset follows the given scaling behavior and justification.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(@NonNull Dimension windowSize,
                                                                @NonNull Dimension cropBoxSize,
                                                                Rect viewportBounds,
                                                                @NonNull ScalingBehavior pageScalingBehavior,
                                                                double pageScale,
                                                                final VerticalJustification verticalJustification,
                                                                final HorizontalJustification horizontalJustification) {
        final int zoomedWidth = (int) Math.round(pageScale * cropBoxSize.width);
        final int zoomedHeight = (int) Math.round(pageScale * cropBoxSize.height);
        Rect dstRect = new Rect(0, 0, zoomedWidth, zoomedHeight);
        // calculate vertical and horizontal insets required
        Point offset=
                calculateOverlayOffset(windowSize, cropBoxSize, pageScalingBehavior, pageScale,
                        verticalJustification,horizontalJustification);
        if (offset != null) {
            dstRect.offset(offset.x, offset.y);
        }
        // clip the overlay rectangle to the visible viewport
        if (viewportBounds != null && !viewportBounds.isEmpty()) {
            // Rect.intersect leaves dstRect unchanged when the two rectangles do not overlap.
            dstRect.intersect(viewportBounds);
        }
        if (offset != null) {
            // convert destination coordinates to coordinates so that the top/left == (0, 0) of the
            // canvas being rendered to
            int x = dstRect.left >= offset.x ? dstRect.left - offset.x : dstRect.left;
            int y = dstRect.top >= offset.y ? dstRect.top - offset.y : dstRect.top;
            dstRect.set(x, y, x + dstRect.width(), y + dstRect.height());
        }
        return dstRect;
    }

    /**
     * Scale at which the longer side of the asset reaches BitmapFactory.MAX_BITMAP_SIZE. A longest
     * side of half that limit gives 2. Returns 1 when there is no asset or its size is missing.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        float maxAnchorScalingFactor;
        if (asset == null || asset.size.isNull()) {
            maxAnchorScalingFactor = 1f;
        } else {
            int maxDimenstion = Math.max(asset.size.width, asset.size.height);
            maxAnchorScalingFactor = (float)BitmapFactory.MAX_BITMAP_SIZE / maxDimenstion;
        }
        return maxAnchorScalingFactor;
    }

    /**
     * Each side is rounded to the nearest int. 101x51 at 0.5 gives 51x26.
     */
    public static Dimension calScaledSize(Dimension size, double scale){
        return new Dimension((int)Math.round(size.width*scale),
                (int)Math.round(size.height*scale));
    }

    /**
     * Only the top-left corner of the overlay rect is used.
     */
    private static Point calculateOverlayOffset(@NonNull Dimension windowSize,
                                            @NonNull Dimension cropBoxSize,
                                            @NonNull ScalingBehavior pageScalingBehavior,
                                            double pageScale,
                                            VerticalJustification verticalJustification,
                                            HorizontalJustification horizontalJustification) {
        Rect overlayRect=calculateOverlayRect(windowSize, cropBoxSize, pageScalingBehavior,pageScale,
                verticalJustification,horizontalJustification);
        return overlayRect == null ? null : new Point(overlayRect.left, overlayRect.top);
    }
}
