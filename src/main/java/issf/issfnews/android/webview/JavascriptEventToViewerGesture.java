package issf.issfnews.android.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Uses touch events reported from JavaScript to decide whether the WebView or the central gesture
 * detector owns the gesture, then forwards the stored down and up events to match.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsAbstractWebView _webView;

    /**
     * Gesture detector that receives the relayed events.
     */
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    /**
     * Creates a handler that will attempt to relay JS events to the app by passing a
     * MotionEvent (for example) to the central gesture detector.
     *
     * @param webView The WebView whose state will be affected by relaying events.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        // The detector is injected before any JS event can arrive.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = webView;
    }

    @Override
    public void onJSEvent(String type, int x, int y, int rawX, int rawY, final boolean consumed) {

        if ("touchstart".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            // On API level 15, flag this property as true, since we're starting a gesture.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // Determine the gesture target in 2 steps:
            // -- See if we can scroll based on our data thus far
            // -- See if viewer is handling this pointer
            if (consumed || canScroll(x, y, rawX, rawY)) {
                // A move that JS consumed, or that the page can scroll, gives the gesture to the
                // WebView.
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            // This runs only if the gesture target is still UNKNOWN, so a move that just picked
            // WEBVIEW posts nothing. The detector is checked again on the main thread, where it
            // may already have let go of the pointer.
            if (!consumed &&
                    _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            // Pass the pending down event to central + log some debug messages
                            if (downEvent != null) {
                                // Set the "location" to be the "raw" x and y.
                                downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        downEvent.hashCode(),
                                        downEvent.getAction(),
                                        downEvent.getX(), downEvent.getY(),
                                        downEvent.getRawX(), downEvent.getRawY());

                                // The detector gets the down before the move, so it sees the
                                // gesture begin. The event is recycled right after, so the
                                // detector must not keep a reference to it.
                                _centralGestureDetector.onTouchEvent(downEvent);
                                downEvent.recycle();
                            }

                            // Send a move at the latest position to central.
                            MotionEvent cancelSubsequentMove = MotionEvent.obtain(0, 0,
                                    MotionEvent.ACTION_MOVE, _webView.getLatestX(),
                                    _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    cancelSubsequentMove.hashCode(),
                                    cancelSubsequentMove.getAction(),
                                    cancelSubsequentMove.getX(), cancelSubsequentMove.getY(),
                                    cancelSubsequentMove.getRawX(), cancelSubsequentMove.getRawY());

                            _centralGestureDetector.onTouchEvent(cancelSubsequentMove);

                            // Send a cancel to the WebView so it drops the pointer.
                            MotionEvent cancelIt = MotionEvent.obtain(cancelSubsequentMove);
                            // This is a copy of the move with its action set to cancel, so the
                            // WebView drops the pointer at the same position while central keeps
                            // the gesture.
                            cancelIt.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelIt);
                            cancelIt.recycle();

                            // Recycled only after the cancel copy has been made from it.
                            cancelSubsequentMove.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) ||
                "touchcancel".equals(type) ||
                "touchleave".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            // Only mutate gesture target via UI thread!
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // If JS consumed the touch or the WebView owned the gesture, the detector gets
                    // the up event as a cancel, ending the gesture without a release.
                    if (consumed ||
                            _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        // If JS consumed the event, explicitly mark the event as a CANCEL.
                        MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                        if (upEvent != null) {
                            upEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    upEvent.hashCode(),
                                    upEvent.getAction(),
                                    upEvent.getX(), upEvent.getY(),
                                    upEvent.getRawX(), upEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(upEvent);
                        }
                    } else {
                        // Otherwise the pending down and then the up go to central in that order,
                        // on a later pass of the main loop.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Send the pending "down" event to central.
                                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (downEvent != null) {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }

                                // Also, just send the "up" event to central.
                                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (upEvent != null) {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int x, int y, int xOffset, int yOffset) {
        // Compare the vertical and horizontal contributions of the move using an
        // integer ratio of yOffset to xOffset.
        //
        // A ratio below 1 means the move is mostly horizontal.
        int upperBound = 1;
        // The ratio uses integer division. With xOffset 10: yOffset 5 gives 0 (horizontal), 19
        // gives 1 and -30 gives 3 (vertical). An xOffset of 0 gives MAX_VALUE, which counts as
        // vertical.
        int ratio = xOffset != 0 ? Math.abs(yOffset / xOffset) : Integer.MAX_VALUE;
        // Horizontal scrolling needs positive x and xOffset and requires the WebView to report
        // isOffsetX.
        if (ratio < upperBound && _webView.isOffsetX() && x > 0 && xOffset > 0) {
            return true;
        }

        // A ratio of 1 or more means the move is mostly vertical.
        if (ratio >= upperBound && _webView.isOffsetY() && y > 0 && yOffset > 0) {
            return true;
        }

        return false;
    }


}
