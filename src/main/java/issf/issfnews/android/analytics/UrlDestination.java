package issf.issfnews.android.analytics;

/**
 * Where a clicked URL was opened.
 */
public enum UrlDestination
{
    /**
     * Handed to an outside application, usually the device's browser.
     */
    IN_DEVICE_BROWSER,
    /**
     * Loaded inside the app, in a web view overlay.
     */
    IN_WEB_VIEWER
}
