/*
 * Describes a still image overlay: an asset and a PDF thumbnail per orientation, and how the image
 * is scaled and justified, unscaled and centered by default.
 */
package issf.issfnews.android.foliomodel;

public class ImageOverlay extends Overlay {

    /**
     * Defaults to 0, which as an Android color int is fully transparent black.
     */
    public int backgroundColor = 0;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Asset landscapePdfThumbnail;
    public Asset portraitPdfThumbnail;
    public int pdfBackgroundColor = android.graphics.Color.WHITE;
	public ImageOverlay(String id) {
		super(id);
	}
}
