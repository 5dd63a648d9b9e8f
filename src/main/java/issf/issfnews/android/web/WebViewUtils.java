/*
 * Configures a WebView for the viewer. It turns on DOM storage, database storage and JavaScript.
 * On debuggable builds running KitKat or later, it also enables remote debugging of web contents.
 * The class has no state, so the single injected instance can be shared by every view.
 */
package issf.issfnews.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

	@Inject
	public WebViewUtils() {
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void applyViewerConfig(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);

        // Set the database path for API < 19 devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the database path must be set by hand. Here it is a private app
            // directory named "webdb", created on demand by getDir.
            File databaseDirectory = webView.getContext().getDir("webdb",
                    Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(databaseDirectory.getPath());
        }

        // Enable database
        webView.getSettings().setDatabaseEnabled(true);

		webView.getSettings().setJavaScriptEnabled(true);
        // The flag test means a release build (FLAG_DEBUGGABLE clear) never turns on contents
        // debugging. The setting is static, so it affects every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
	}
}
