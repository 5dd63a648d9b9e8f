/*
 * Action that waits timeInMs milliseconds, zero by default.
 */
package issf.issfnews.android.foliomodel;

public final class SleepOverlayAction extends OverlayAction {
    public int timeInMs = 0;
}
