/*
 * Wraps OverlayTracker so a start is reported at most once until a matching stop, and a stop is
 * reported only after a tracked start. One flag holds that state, and setStartAlreadyTracked sets
 * it directly, which can suppress or re-enable the next reported start.
 */
package issf.issfnews.android.analytics.overlays;

import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.model.Article;

/**
 * This OverlayTracker allows taking control of the Overlay Start.
 */
public class OverlayStartTracker extends OverlayTracker
{
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType)
    {
        super(overlay, article, overlayType);
    }

    @Override
    public void trackStart(boolean isAutoStarted)
    {
        if (!_isStartAlreadyTracked)
        {
            _isStartAlreadyTracked = true;
            super.trackStart(isAutoStarted);
        }
    }

    @Override
    public void trackStop()
    {
        // A stop with no tracked start is dropped, so repeated stops send nothing.
        if (_isStartAlreadyTracked)
        {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked()
    {
        return _isStartAlreadyTracked;
    }

    public void setStartAlreadyTracked(boolean isTrackingDone)
    {
        _isStartAlreadyTracked = isTrackingDone;
    }

}
