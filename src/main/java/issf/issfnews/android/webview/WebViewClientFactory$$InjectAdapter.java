/*
 * A Dagger binding that builds WebViewClientFactory with its empty constructor. It has no
 * dependencies, so it needs neither attach nor injectMembers.
 */
package issf.issfnews.android.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter
        extends
        Binding<WebViewClientFactory>
        implements
        Provider<WebViewClientFactory> {

    public WebViewClientFactory$$InjectAdapter() {
        // The singleton flag is true, so the graph shares one instance.
        super(
                "issf.issfnews.android.webview.WebViewClientFactory",
                "members/issf.issfnews.android.webview.WebViewClientFactory",
                true,
                WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory get() {
        WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }

}
