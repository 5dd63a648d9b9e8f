/*
 * Common base of single overlay actions and action groups, holding their loop count.
 */
package issf.issfnews.android.foliomodel;

public abstract class BaseOverlayAction {
    public int loopCount = 1;
}
