/*
 * Action with no fields beyond those of OverlayAction.
 */
package issf.issfnews.android.foliomodel;

public final class ResetOverlayAction extends OverlayAction {
}
