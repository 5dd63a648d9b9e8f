package issf.issfnews.android.foliomodel;

import android.net.Uri;

/**
 * An overlay which contains information for rendering a video.
 */
public class VideoOverlay extends Overlay
{
    /** The URI of the video asset to display */
    public Uri uri;

    /**
     * These defaults hold for any value the folio does not set; uri has no default and stays null
     * until it is assigned.
     */
    public boolean playInContext = true;

    public boolean showControlsByDefault = false;

    /** Automatically starts playing when displayed. */
    public boolean autoStart = false;

    /** Delay before autoStart begins playback. */
    public int autoStartDelay = 0;

    public boolean hideWhenFinishedPlaying = true;

    /** Allows pausing playback. */
    public boolean allowPause = true;

    /**
     * Constructor.
     *
     * @param id - unique ID of the overlay
     */
    public VideoOverlay(String id)
    {
        super(id);
    }
}
