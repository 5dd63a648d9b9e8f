/*
 * Describes a pannable image: an asset and an initial viewport rectangle per orientation, and an
 * anchor point that defaults to (0.5, 0.5).
 */
package issf.issfnews.android.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {

    public PointF anchorPoint = new PointF(0.5f,0.5f);
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Rect landscapeInitialViewport;
    public Rect portraitInitialViewport;
    
	public ImagePanOverlay(String id) {
		super(id);
	}
}
