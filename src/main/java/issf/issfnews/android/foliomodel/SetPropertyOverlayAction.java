/*
 * Action assigning a named property a string value on its target.
 */
package issf.issfnews.android.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {
    public String propertyName;
    public String propertyValue;
}
