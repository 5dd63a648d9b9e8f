package issf.issfnews.android.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes part in the central tap routing. Single taps, confirmed single taps and double
 * taps under the touch point go to these listeners, innermost view first, until one consumes them.
 */
public interface HasOnDoubleTapListener
{
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
