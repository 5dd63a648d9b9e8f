/*
 * WebViewClient that sorts link clicks and injects bridge scripts. Each URL first passes a
 * resolvability check through UriUtils and NetworkUtils. Then "navto" and "goto" schemes go to
 * NavigationController, and anything else loads in the WebView as usual. For every page other than
 * about:blank, an early bridge script from the assets goes in when loading starts, and three
 * scripts go in when it finishes. After that the owning DpsAbstractWebView is told that the page
 * has finished. The constructor fills its own injected fields from the application graph.
 */
package issf.issfnews.android.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

	@Inject
	NavigationController _navigationController;

	@Inject
	NetworkUtils _networkUtils;

	public DpsWebViewClient() {
		((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
	}

	/**
	 * Returning true stops the WebView from loading the URL. The resolvability check comes first,
	 * so an unresolvable "navto:" link is only logged and never reaches NavigationController.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handledUrl = false;
		Uri uri = Uri.parse(url);
		if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			handledUrl = true;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
		}
		else if ("navto".equalsIgnoreCase(uri.getScheme())) {
			handledUrl = true;
			_navigationController.handleNavToUri(uri);
		}
		else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			handledUrl = true;
			_navigationController.handleGoToUri(uri);
		}
		else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
		}
		return handledUrl;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// about:blank is skipped so that clearing or resetting the view does not inject the
		// bridge.
		if (!url.equals("about:blank")) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			// Inject "early" bridge
			injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		// The bridge's placeholder text becomes "true" only below JELLY_BEAN, for example "true"
		// on API 15 and "false" on API 16. The view must be a DpsAbstractWebView, or the cast
		// below fails.
		if (!url.equals("about:blank")) {
			// Inject "late" bridge
			injectJavascript(view,
					readFile(view, "webview/adobe_event_bridge.js").replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)));

			// Inject walk_dom_elements js script
			injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));
			// inject adobedps_new_windows js script
			injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

			((DpsAbstractWebView) view).onPageFinished();
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView view, String script) {
		// Below KitKat, evaluateJavascript does not exist, so the script runs as a "javascript:"
		// URL instead. From KitKat on it is evaluated directly, and any result is ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.loadUrl("javascript:" + script);
		}
		else {
			view.evaluateJavascript(script, null);
		}
	}

	/**
	 * Reads a UTF-8 asset into a string. It returns null if the asset cannot be opened or read.
	 * The Closer closes the stream in every case, and any error while closing is ignored.
	 */
	private String readFile(WebView webView, String filePath) {
		Closer closer = Closer.create();
		String fileText = null;
		try {
			InputStream fileStream = closer.register(webView.getContext().getAssets().open(filePath));
			Reader streamReader = new InputStreamReader(fileStream, Charsets.UTF_8);
			fileText = CharStreams.toString(streamReader);
		}
		catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filePath);
		}
		finally {
			try {
				closer.close();
			}
			catch (IOException e) {
				// Do nothing
			}
		}
		return fileText;
	}
}
