/*
 * Extends the stop monitor so audio overlays also emit AUDIO_STARTED and AUDIO_STOPPED events
 * through the same handler. An audio start follows only an overlay's first recorded start, and an
 * audio stop follows only a stop that had a stored start.
 */
package issf.issfnews.android.analytics.overlays.monitors;

import issf.issfnews.android.analytics.TrackEvent;
import issf.issfnews.android.analytics.TrackEventType;
import issf.issfnews.android.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor
{
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler)
    {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event)
    {
       // Checked before the superclass call, which records the overlay and would make this always
       // false.
       boolean shouldSendAudioStartEvent = !isOverlayMonitored(event.overlayName);
        super.monitorOverlayStarted(event);
        if (shouldSendAudioStartEvent)
        {
            TrackEvent audioStart = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStart);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent)
    {
        // Read first because the base dispatch removes the entry and rewrites its event types
        // before this template is used.
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        super.dispatchOverlayStoppedEvent(overlayId, stopEvent);
        if (startEvent != null)
        {
            TrackEvent audioEnd = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioEnd);
        }
    }
}
