/*
 * Action starting its target, optionally stopping at the end.
 */
package issf.issfnews.android.foliomodel;

public final class StartOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false;
}
