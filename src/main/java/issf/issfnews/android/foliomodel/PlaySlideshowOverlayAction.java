/*
 * Action that plays its target's states automatically, every 2000 ms by default, with a transition
 * duration of 0 by default.
 */
package issf.issfnews.android.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
    
    public boolean stopAtEnd = false;
    public int delayInMs = 2000;
    public boolean reverseDirection = false;
    public boolean toggle = false;
    public int stateTransitionDurationInMs = 0;
    
}
