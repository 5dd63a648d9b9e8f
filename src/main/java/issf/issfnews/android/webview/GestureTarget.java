/*
 * The three possible targets a gesture can be assigned to.
 */
package issf.issfnews.android.webview;

public enum GestureTarget
{
    WEBVIEW, CENTRAL, UNKNOWN
}
