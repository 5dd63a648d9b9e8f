/*
 * Methods that page JavaScript can call once this object is added to a WebView. openInNewWindow
 * sends links to navigation, to the in-app handler for file and http URIs, or to an external
 * intent. Events and scroll checks from JavaScript are passed to the JavascriptEventHandler given
 * at construction. The overlay id is used only to tag analytics for external links.
 */
package issf.issfnews.android.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {

   @Inject ExternalIntentHandler _externalIntentHandler;
   @Inject NavigationController _navigationController;
   @Inject ThreadUtils _threadUtils;

   private String _webOverlayId;
   private JavascriptEventHandler _handler;

   /**
    * Injection runs before the null check. A null handler therefore still throws, and the handler
    * is never null afterwards.
    */
   public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
      MainApplication.getApplication().getApplicationGraph().inject(this);
      if (handler == null) {
         throw new IllegalArgumentException("Handler cannot be null.");
      }
      _handler = handler;
      _webOverlayId = webOverlayId;
   }

   @JavascriptInterface
   public void openInNewWindow(final String url) {
      if (!Strings.isNullOrEmpty(url)) {
         DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
         final Uri uri = Uri.parse(url);
         if ("navto".equalsIgnoreCase(uri.getScheme())) {
            // navto and goto calls are posted to the UI thread, while file and http URIs are
            // passed to handleUri directly on the calling thread.
            _threadUtils.runOnUiThread(new Runnable(){
               @Override
               public void run() {
                   _navigationController.handleNavToUri(uri);
               }
            });
         }
         else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable(){
               @Override
               public void run() {
        	   _navigationController.handleGoToUri(uri);
               }
            });
         }
         else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
            _navigationController.handleUri(uri, true);
         }
         else {
            // Any other scheme, such as mailto, goes to an external activity. A false result means
            // nothing could handle it and is only logged.
            if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
               DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
            }
         }
      }
   }

   /**
    * The clientX and clientY values are passed on but are not logged.
    */
   @JavascriptInterface
   public void jsEvent(String type, int targetLeft, int targetTop, int clientX, int clientY, boolean consumed) {
      DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, targetLeft, targetTop, consumed);
      _handler.onJSEvent(type, targetLeft, targetTop, clientX, clientY, consumed);
   }

   /**
    * The answer comes straight from the handler, so JavaScript sees whatever canScroll returns.
    */
   @JavascriptInterface
   public boolean api15CanScroll(int targetLeft, int targetTop, int deltaX, int deltaY) {
      return _handler.canScroll(targetLeft, targetTop, deltaX, deltaY);
   }

}
