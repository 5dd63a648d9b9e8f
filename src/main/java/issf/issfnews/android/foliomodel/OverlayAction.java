/*
 * Base of single actions; adds the id of the overlay acted on.
 */
package issf.issfnews.android.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
    public String target;
}
