/*
 * Action that opens a URI, which the constructor sets together with whether to ask the user first
 * and whether to open it inside the app.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
    public Uri uri = null;
    public boolean requestConfirmation = false;
    public boolean openInApp = false;
    
    public OpenLinkAction(Uri newUri, 
                          boolean newRequestConfirmation, 
                          boolean newOpenInApp)
    {
        uri = newUri;
        requestConfirmation = newRequestConfirmation;
        openInApp = newOpenInApp;
    }
}
