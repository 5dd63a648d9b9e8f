/*
 * Describes a link overlay: its destination URI, whether to confirm before navigating or open
 * inside the application, and up and down state image URIs.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {

    public Uri uri;
    
    /** @todo make uriDescription more semantically meaningful to end-user */
    public String uriDescription;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    
	public HyperlinkOverlay(String id) {
		super(id);
	}
}
