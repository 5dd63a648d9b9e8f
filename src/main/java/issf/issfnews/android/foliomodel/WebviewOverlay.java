package issf.issfnews.android.foliomodel;

import android.net.Uri;

/**
 * An overlay which contains information for rendering a web page.
 */
public class WebviewOverlay extends Overlay
{
    /** The URI of the web page content. */
    public Uri uri;

    /**
     * Defaults apply whenever the folio omits a value: isTrustedContent false, touch enabled, no
     * scaling, no transparency. uri stays null until assigned.
     */
    public boolean hasSoftBottom = false;

    /** Automatically starts when displayed. */
    public boolean autoStart = false;

    /** Delay before autoStart begins. */
    public int autoStartDelay = 0;

    public boolean useTransparentBackground = false;

    /** Enables or disables user interaction (touch). */
    public boolean userInteractionEnabled = true;

    /** Scales the content to fit the size of the view. */
    public boolean scaleContentToFit = false;
    
    /** Indicates if the content is trusted or not*/
    public boolean isTrustedContent = false;
    
    /**
     * Constructor.
     *
     * @param id - unique ID of the overlay
     */
    public WebviewOverlay(String id)
    {
        super(id);
    }
}
