/*
 * Adds video playback events to OverlayTracker, always with type VIDEO. A flag set in the
 * constructor and on every stop lets only the first trackVideoStart after creation or a stop reach
 * the TrackerService. Pause and resume are sent on every call and leave the flag alone. Each call
 * forwards the overlay name, stack index and screen index fixed at construction.
 */
package issf.issfnews.android.analytics.overlays;

import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.model.Article;

public class VideoOverlayTracker extends OverlayTracker
{
    private boolean _shouldSendVideoStart;

    public VideoOverlayTracker(Overlay overlay, Article article)
    {
        super(overlay, article, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    /**
     * Tracks the video start once until the next stop.
     */
    public void trackVideoStart(int videoLengthSec, int videoPositionMillis)
    {
        if (_shouldSendVideoStart)
        {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoLengthSec, videoPositionMillis);
        }
    }

    /**
     * Tracks the video stop and allows the next start to be tracked.
     */
    public void trackVideoStop(int videoPositionMillis)
    {
        // Re-arms the start even if no start was sent, so a stop always allows the next start
        // through.
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoPositionMillis);
    }

    public void trackVideoPause(int videoPositionMillis)
    {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoPositionMillis);
    }

    public void trackVideoResume(int videoPositionMillis) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoPositionMillis);
    }

}
