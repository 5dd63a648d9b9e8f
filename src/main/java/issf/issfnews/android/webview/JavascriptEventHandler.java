package issf.issfnews.android.webview;

/**
 * Interface for getting callbacks for JavaScript touch events.
 */
public interface JavascriptEventHandler {

    /**
     * Called for a touch event reported by the JavaScript bridge.
     *
     * @param type Type of the event (touchstart, touchmove, touchend, touchcancel, touchleave).
     * @param consumed value indicating whether the JS listeners "consumed" the event itself.
     */
    public void onJSEvent(String type, int x, int y, int rawX, int rawY, boolean consumed);

    /**
     * Determines whether a move with the given position and offsets should go to the web view.
     *
     * @return whether the web view can scroll vertically or horizontally, given the two offsets.
     */
    public boolean canScroll(int x, int y, int XOffset, int YOffset);

}
