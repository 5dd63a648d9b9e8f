/*
 * Describes one tile: its index, content asset, bounds rectangle and two thumbnail assets, all
 * fixed at construction, plus an overlay list that starts empty and is filled by callers.
 */
package issf.issfnews.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {

    public final int index;
    public final Asset content;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    
    public final List<Overlay> overlays;
    public Tile(int newIndex, Asset newContent, Rect newBounds, Asset newBrowseThumbnail, Asset newScrubberThumbnail) {
        index = newIndex;
        content = newContent;
        bounds = newBounds;
        browseThumbnail = newBrowseThumbnail;
        scrubberThumbnail = newScrubberThumbnail;
        overlays = new ArrayList<Overlay>();
    }

}
