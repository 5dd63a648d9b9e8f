/*
 * WebView that hosts the bundled HTML library page and connects it to native code through a
 * JavaScript bridge. The constructor injects WebViewUtils and ExternalIntentHandler from the
 * application's Dagger graph, applies the viewer configuration and turns on pinch zoom without
 * on-screen controls. After inflation it registers the bridge, loads the page and disables
 * long-press copy. It also installs a client that sends http links to outside apps, hands other
 * non-file links to ExternalIntentHandler and lets the WebView load the rest.
 */
package issf.issfnews.android.library;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.jsapi.LibraryApiMediator;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.web.DpsWebChromeClient;
import issf.issfnews.android.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {

    @Inject
    WebViewUtils        _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @SuppressLint("NewApi")
    public HtmlLibraryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Perform dagger injection
        final MainApplication app =
                (MainApplication) context.getApplicationContext();

        // Injection has to finish before the next line, which reads _webViewUtils; the cast
        // requires the application context to be MainApplication.
        app.getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        // This setting exists only from Jelly Bean on; with false, scripts running in file URLs
        // cannot reach content from other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // set up zooming
        getSettings().setLoadWithOverviewMode(true);
        // A wide viewport together with overview mode lays the page out at its declared width and
        // zooms out so it fits the screen width.
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // Built-in zoom enables pinch gestures, while hiding the display controls keeps the
        // on-screen zoom buttons from appearing.
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {
        // Added before loadUrl because the interface only becomes visible to pages loaded
        // afterwards.
        addJavascriptInterface(new LibraryApiMediator(this),
                "_adobedps_native_bridge");
        loadUrl("file:///android_asset/library/index.html");

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // disable the default long-click behavior, which is to provide
                // copying ability on selectable text
                return true;
            }
        });

        setLongClickable(false);

        setWebViewClient(new WebViewClient() {
            /**
             * Simple client for catching WebView loading errors.
             */
            @Override
            public void onReceivedError(final WebView view,
                                        final int errorCode, final String description,
                                        final String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description,
                        errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                    final String url) {

                // Returning true tells the WebView not to load the URL itself; false lets it load
                // the URL in place.
                boolean result = false;
                final Uri uri = Uri.parse(url);

                if (UriUtils.isHttpUri(uri)) {
                    // Web pages are shown outside of the library view, which
                    // exposes the native bridge to its own pages only
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, uri));
                    } catch (final ActivityNotFoundException e) {
                        DpsLog.e(DpsLogCategory.WEBVIEW,
                                "No activity found for: %s", url);
                    }
                    // This is set even when no activity can open the link, so the WebView never
                    // loads the http page itself.
                    result = true;
                } else if (!UriUtils.isFileUri(uri)
                        && _externalIntentHandler.handleUri(uri)) {
                    // If the URI was handled, indicate to WebView that it
                    // should not load the URL or perform any other load
                    // behavior
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "shouldOverrideUrlLoading TRUE for: %s", url);
                    // URIs that UriUtils reports as file URIs never reach the external handler and
                    // fall through to false, so the WebView loads them in place, as it does for
                    // any URI the handler declines.
                    result = true;
                } else {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "shouldOverrideUrlLoading FALSE for: %s", url);
                }
                return result;
            }
        });
        final DpsWebChromeClient dpsWebChromeClient = new DpsWebChromeClient();
        // Enables JavaScript alerts for the library page before the client is attached.
        dpsWebChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(dpsWebChromeClient);
    }
}
