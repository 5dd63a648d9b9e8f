/*
 * Action that steps its target one state forward or backward; stopAtEnd defaults to false.
 */
package issf.issfnews.android.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
    public boolean isForwardDirection;
    public boolean stopAtEnd = false;

    public NextStateOverlayAction(boolean newIsForwardDirection)
    {
        isForwardDirection = newIsForwardDirection;
    }
    
}
