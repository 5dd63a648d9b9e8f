/*
 * WebView that shows a bundled HTML banner page with a JavaScript bridge to native code. The
 * constructor injects WebViewUtils through the application's Dagger graph and applies its viewer
 * configuration. Once inflation finishes, the bridge is registered, the page is loaded, scrolling
 * and long-press copy are turned off, and a chrome client is set. Touch moves are swallowed, so
 * the banner cannot be dragged or flung.
 */
package issf.issfnews.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.jsapi.LibraryApiMediator;
import issf.issfnews.android.web.DpsWebChromeClient;
import issf.issfnews.android.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
    @Inject
    WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // perform dagger injection
        MainApplication app = (MainApplication) context
                .getApplicationContext();
        // Injection must run before applyViewerConfig, because _webViewUtils is null until then;
        // the cast above requires the application context to be MainApplication.
        app.getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {
        // The interface only appears in pages loaded after it is added, so it has to be registered
        // before loadUrl.
        addJavascriptInterface(new LibraryApiMediator(this),
                "_adobedps_native_bridge");
        loadUrl("file:///android_asset/banner/index.html");

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // disable the default long-click behavior, which is to provide
                // copying ability on selectable text
                return true;
            }
        });
        setLongClickable(false);

        setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disable fling action; the event is always reported as consumed
        if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_SCROLL) {
            return true;
        }

        // Other events, such as taps, still reach the WebView, so the banner page can respond to
        // them.
        super.onTouchEvent(event);
        return true;
    }
}
