package issf.issfnews.android.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating WebViewClient objects.
 * 
 */
@Singleton
public class WebViewClientFactory {
    /* Constructor */

    @Inject
    public WebViewClientFactory() {

    }

    /*
     * Client factory.
     */

    /**
     * Generate a new in-app browser client.
     */
    public InAppBrowserClient createInAppBrowserClient() {
        // Each call returns a new client, so no two WebViews share one.
        return new InAppBrowserClient();
    }
}
