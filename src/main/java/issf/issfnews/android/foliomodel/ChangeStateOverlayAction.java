/*
 * Action naming the state its target overlay should switch to.
 */
package issf.issfnews.android.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
    public String state;
}
