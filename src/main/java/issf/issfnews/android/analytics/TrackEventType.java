/*
 * Names each analytics event kind with two labels and a flag saying whether it belongs to folio
 * reading. TrackEvent.getName reads the display name of an event's first kind, and callers test
 * the flag through isFolioRelatedEvent, which also accepts null.
 */
package issf.issfnews.android.analytics;

/**
 * The kinds of analytics events. Each kind has a display name, used in the page name of an event,
 * and a short name, used at the head of the event context.
 */
public enum TrackEventType
{
    APP_START("App Start", "AppStart", false),
    APP_INSTALL("App Install", "AppInstall", false),
    APP_CLOSE("App Close", "AppClose", false),

    /**
     * Reading, overlay, audio and video kinds are the only ones flagged true; every kind from
     * URL_CLICK down is false.
     */
    FOLIO_CONTENT_VIEW("Content View", "View", true),
    FOLIO_END_OF_ARTICLE("End of Article", "EndOfArt", true),

    FOLIO_OVERLAY_VIEW("Overlay View", "OvlView", true),
    FOLIO_OVERLAY_START("Overlay Start", "OvlStart", true),
    FOLIO_OVERLAY_STOP("Overlay Stop", "OvlStop", true),
    AUDIO_STARTED("Audio Start", "AudStart", true),
    AUDIO_STOPPED("Audio Stop", "AudStop", true),
    VIDEO_STARTED("Video Start", "VidStart", true),
    VIDEO_STOPPED("Video Stop", "VidStop", true),
    VIDEO_PAUSED("Video Pause", "VidPause", true),
    VIDEO_RESUMED("Video Resume", "VidResume", true),

    /**
     * False even when the link sits in an overlay, so its orientation is not tied to the folio's.
     */
    URL_CLICK("URL Click", "UrlClick", false),

    FOLIO_PURCHASE_START("Purchase Start", "PurStart", false),
    FOLIO_PURCHASE_COMPLETE("Purchase Complete", "PurDone", false),

    FOLIO_DOWNLOAD_START("Download Start", "DlStart", false),
    FOLIO_DOWNLOAD_RESUME("Download Resume", "DlResume", false),
    FOLIO_DOWNLOAD_COMPLETE("Download Complete", "DlDone", false),
    FOLIO_DOWNLOAD_FAIL("Download Fail", "DlFail", false),
    FOLIO_DOWNLOAD_CANCEL("Download Cancel", "DlCancel", false),
    FOLIO_DOWNLOAD_PAUSE("Download Pause", "DlPause", false),
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Download Recoverable Error", "DlError", false),

    /**
     * Ten custom kinds, one for each number page script may send; the short names run from Custom1
     * to Custom10.
     */
    CUSTOM_EVENT1("Custom Event 1", "Custom1", false),
    CUSTOM_EVENT2("Custom Event 2", "Custom2", false),
    CUSTOM_EVENT3("Custom Event 3", "Custom3", false),
    CUSTOM_EVENT4("Custom Event 4", "Custom4", false),
    CUSTOM_EVENT5("Custom Event 5", "Custom5", false),
    CUSTOM_EVENT6("Custom Event 6", "Custom6", false),
    CUSTOM_EVENT7("Custom Event 7", "Custom7", false),
    CUSTOM_EVENT8("Custom Event 8", "Custom8", false),
    CUSTOM_EVENT9("Custom Event 9", "Custom9", false),
    CUSTOM_EVENT10("Custom Event 10", "Custom10", false);

    private final String _eventName;
    private final String _shortEventName;
    /**
     * Set per constant and read only through isFolioRelatedEvent.
     */
    private final boolean _isFolioRelated;

    TrackEventType(String eventName, String shortEventName, boolean isFolioRelated)
    {
        _eventName = eventName;
        _shortEventName = shortEventName;
        _isFolioRelated = isFolioRelated;
    }

    public String getEventName()
    {
        return _eventName;
    }

    public String getShortEventName()
    {
        return _shortEventName;
    }

    /**
     * True for events that happen while reading a folio (views, overlays, audio and video), whose
     * orientation follows the folio's fixed orientation.
     */
    public static boolean isFolioRelatedEvent(TrackEventType type)
    {
        // A null type gives false instead of a NullPointerException, so an event without a type
        // counts as unrelated to a folio.
        return type != null && type._isFolioRelated;
    }
}
