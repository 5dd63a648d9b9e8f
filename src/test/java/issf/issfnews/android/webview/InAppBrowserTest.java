/*
 * Tests InAppBrowserActivity under Robolectric. The page in the "url" extra loads, and the
 * progress bar follows the chrome client's progress. Back and forward follow the web view's
 * history, one button stops a load in progress or reloads a finished page, and another sends the
 * current address to a device browser. The LoadingWebView shadow supplies the progress value and
 * counts stopLoading calls. The second test only creates and destroys the activity.
 */
package issf.issfnews.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import issf.issfnews.android.InAppBrowserActivity;
import issf.issfnews.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBrowserTest.LoadingWebView.class)
public class InAppBrowserTest
{
    /** Robolectric's WebView never loads: its progress is set here and its stops counted. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView
    {
        /**
         * Static, so tests can set and read them without a shadow instance; the first test resets
         * both before building the activity.
         */
        static int _progress;
        static int _stops;

        @Implementation
        protected int getProgress()
        {
            return _progress;
        }

        @Implementation
        protected void stopLoading()
        {
            _stops++;
        }
    }

    @Test
    public void linkOpensWithBackForwardRefreshAndDeviceBrowser()
    {
        // Progress 10 means a load is still in progress, so the first refresh click below must
        // stop it rather than reload.
        LoadingWebView._progress = 10;
        LoadingWebView._stops = 0;
        String url = "http://www.example.com/page.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class).putExtra("url", url);
        InAppBrowserActivity activity = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.in_app_browser_web_view);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(url, shadowWebView.getLastLoadedUrl());

        View actionBar = activity.getActionBar().getCustomView();
        View back = actionBar.findViewById(R.id.in_app_browser_back);
        View forward = actionBar.findViewById(R.id.in_app_browser_forward);
        View refresh = actionBar.findViewById(R.id.in_app_browser_refresh_cancel);
        View progress = activity.findViewById(R.id.in_app_browser_progress);
        // Back starts disabled because the history holds nothing before the first page.
        assertFalse(back.isEnabled());

        // A link in the page loads a second page: the progress bar shows, then back is possible.
        shadowWebView.pushEntryToHistory(url);
        shadowWebView.pushEntryToHistory("http://www.example.com/second.html");
        // Below 100 the bar shows; at 100 it hides, and back is enabled because the history now
        // holds two pages.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(back.isEnabled());

        back.performClick();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowWebView.getGoForwardInvocations());

        // The button stops a load in progress and reloads a loaded page.
        refresh.performClick();
        assertEquals(1, LoadingWebView._stops);
        // With progress 100 the same button reloads instead, and the stop count stays at 1.
        LoadingWebView._progress = 100;
        refresh.performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());

        // The browser is registered for an ACTION_VIEW intent on the current URL, so the intent
        // the open button sends resolves to an activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(webView.getUrl()), null), browser);
        actionBar.findViewById(R.id.in_app_browser_open_remote).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(webView.getUrl(), external.getDataString());
    }

    @Test
    public void closingTheBrowserBeforeItShowsDoesNotCrash()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class)
                .putExtra("url", "http://www.example.com/page.html");
        // The activity is created and then destroyed without start or resume, so its teardown must
        // cope with a browser that never showed.
        Robolectric.buildActivity(InAppBrowserActivity.class, intent).create().destroy();
    }
}
