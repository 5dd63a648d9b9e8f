/*
 * Carries the parameters of one page render as public fields that the caller sets before passing
 * the request to a document.
 */
package issf.issfnews.android.pdf;

import android.graphics.Rect;

import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HorizontalJustification;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {

    public String filePath = null;
    /**
     * pageNum starts at -1 until the caller sets it.
     */
    public int pageNum = -1;

    /**
     * MuPdfDocument multiplies declaredSize by zoomLevel to get the size at which the page is laid
     * out.
     */
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    /**
     * srcRect and declaredSize have no default, and MuPdfDocument reads both, so they must be set.
     */
    public Rect srcRect = null;
    public Dimension declaredSize = null;
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;

    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;

}
