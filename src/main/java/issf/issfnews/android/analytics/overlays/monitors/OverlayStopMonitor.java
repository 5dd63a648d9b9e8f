package issf.issfnews.android.analytics.overlays.monitors;

import issf.issfnews.android.analytics.AnalyticsEventHelper;
import issf.issfnews.android.analytics.EngagementType;
import issf.issfnews.android.analytics.TrackEvent;
import issf.issfnews.android.analytics.TrackEventType;
import issf.issfnews.android.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for keeping track of overlay starts and stops. In addition to other classes responsible
 * for more segmented overlay starts monitoring.
 * All monitored overlays that have not been stopped yet (meaning: not informed as stopped yet) can be sent a stop.
 * <p/>
 * This class is meant to be used by overlay monitors that require some variation of a "monitored" set of overlays,
 * and specific processing of start or stop handling.
 * See: AudioOverlayMonitor
 * Also we handle all the monitoring required of video overlays in the VideoOverlayMonitor that extends this class
 */
public class OverlayStopMonitor
{
    protected Map<String, TrackEvent> _overlayStartEvents;
    // Id of the overlay whose stop event is currently being dispatched, null otherwise.
    private String _currentOverlayBeingStopped;
    protected Signal.Handler<TrackEvent> _handler;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler)
    {
        _handler = handler;
        _overlayStartEvents = new HashMap<>();
    }

    /**
     * This allows checking if the given overlayId was previously started and is being monitored
     *
     * @param overlayId The overlay id to check.
     * @return True if the overlay is indeed being monitored already.
     */
    public boolean isOverlayMonitored(String overlayId)
    {
        return _overlayStartEvents.containsKey(overlayId);
    }

    public boolean shouldSendOverlayStop(String overlayId) {
        // True only while the handler runs synchronously for this overlay's stop. This lets the
        // handler tell a monitor-generated stop from other stop events.
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
    }

    /**
     * Sends a stop event for every monitored overlay.
     *
     * @param cachedEvent This is the event containing all the event info up to this moment,
     *                    foreach started overlay without a stop, a stop event will be sent.
     */
    public void dispatchOverlayStoppedEvents(TrackEvent cachedEvent)
    {
        // Keys are copied because each dispatch removes its entry. Iterating the live keySet would
        // throw ConcurrentModificationException.
        String[] monitoredOverlays = _overlayStartEvents.keySet().toArray(new String[0]);
        for (String overlay : monitoredOverlays)
        {
            dispatchOverlayStoppedEvent(overlay, cachedEvent);
        }
    }

    public void monitorOverlayStarted(TrackEvent overlayStartEvent)
    {
        // The first start wins. Later starts for the same id are ignored until it is stopped, so
        // the stop carries the original start's properties.
        if (!isOverlayMonitored(overlayStartEvent.overlayName))
        {
            _overlayStartEvents.put(overlayStartEvent.overlayName, overlayStartEvent);
        }
    }

    public void monitorOverlayStopped(TrackEvent overlayStopEvent)
    {
        // Stops for ids that were never started, or were already stopped, are dropped.
        if (isOverlayMonitored(overlayStopEvent.overlayName))
        {
            dispatchOverlayStoppedEvent(overlayStopEvent.overlayName, overlayStopEvent);
        }
    }

    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent cachedEvent)
    {
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        if (startEvent != null)
        {
            // The stored start event is reused as the stop event. Its type list is replaced in
            // place.
            startEvent.eventTypes.clear();
            startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, cachedEvent);
            // Removed before dispatch, so a handler re-entering with the same id sees it as no
            // longer monitored.
            _overlayStartEvents.remove(overlayId);
            _currentOverlayBeingStopped = overlayId;
            _handler.onDispatch(startEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(String triggeredByOverlayId)
    {
        TrackEvent overlayEvent = _overlayStartEvents.get(triggeredByOverlayId);
        // Null when the triggering overlay has no recorded start.
        return overlayEvent != null ? overlayEvent.engagementType : null;
    }
}
