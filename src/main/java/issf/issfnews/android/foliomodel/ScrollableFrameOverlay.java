/*
 * Describes a scrolling frame: child overlays per orientation, a scrollable content rectangle, and
 * which scroll axes are allowed, both off by default.
 */
package issf.issfnews.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {

    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    /**
     * Child overlays grouped by chunk.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    /**
     * Stays null until assigned, because the constructor creates only the child lists.
     */
    public Overlay[][][] landscapeOverlayChunkGrid;
    
	public ScrollableFrameOverlay(String id) {
		super(id);
		portraitChildren = new ArrayList<Overlay>();
        landscapeChildren = new ArrayList<Overlay>();
	}
}
