/*
 * Lets an object report whether it should be treated as visible.
 */
package issf.issfnews.android.folioview.gesture;

public interface VisibilityOverrider {

    boolean actingVisible();

}
