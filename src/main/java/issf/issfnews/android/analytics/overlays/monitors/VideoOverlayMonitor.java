/*
 * Adds video-specific reads of the stored start events to the stop monitor. updateEventFromStart
 * copies the engagement type of an overlay's first recorded start onto later VIDEO events with the
 * same name. getMilestoneVideoEvent turns that stored start into a milestone of the given type.
 * Both depend on monitorOverlayStarted having run for that overlay id.
 */
package issf.issfnews.android.analytics.overlays.monitors;

import issf.issfnews.android.analytics.AnalyticsEventHelper;
import issf.issfnews.android.analytics.TrackEvent;
import issf.issfnews.android.analytics.TrackEventType;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor
{

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler)
    {
        super(handler);
    }

    public TrackEvent updateEventFromStart(TrackEvent event)
    {
        if (event.overlayType == OverlayType.VIDEO)
        {
            if (_overlayStartEvents.containsKey(event.overlayName))
            {
                //We should override with the initial start event properties
                TrackEvent initialStart = _overlayStartEvents.get(event.overlayName);
                event.engagementType = initialStart.engagementType;
            }
        }
        return event;
    }

    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType type)
    {
        TrackEvent milestoneEvent = null;

        // Without a stored start the method logs and returns null, so callers must check.
        if (!_overlayStartEvents.containsKey(overlayId))
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
        }
        else
        {
            // The stored start object itself is changed and returned, so its event types stay set
            // to the milestone type until a later stop dispatch resets them.
            TrackEvent video = _overlayStartEvents.get(overlayId);
            video.eventTypes.clear();
            video.eventTypes.add(type);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(video, video);
            milestoneEvent = video;
        }

        return milestoneEvent;
    }
}
