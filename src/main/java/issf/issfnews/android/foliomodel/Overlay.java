/*
 * Base of every overlay: an id, separate portrait and landscape bounds, and a description used for
 * automation.
 */
package issf.issfnews.android.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {
    public String id;
    public Rect portraitBounds;
    public Rect landscapeBounds;
    
    public String contentDescriptionForAutomation;
    
    protected Overlay(String id)
    {
        this.id = id;
    }
}
