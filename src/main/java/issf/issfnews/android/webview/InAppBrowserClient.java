/*
 * Client that keeps every clicked link inside the same WebView.
 */
package issf.issfnews.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {		
		// Loading the URL here and returning true means the default handling is never used.
		view.loadUrl(url);
		return true;
	}
}
