/*
 * A Dagger binding that creates InAppBrowserFragment instances and fills their three injected
 * fields. The Linker calls attach first, which resolves a binding for each dependency by its key
 * string. getDependencies then reports those three bindings to the graph. get builds a fragment
 * with the no-argument constructor and hands it to injectMembers, which copies one value from each
 * resolved binding into the matching field. If attach has not run, the binding fields are still
 * null and injectMembers throws a NullPointerException.
 */
package issf.issfnews.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.web.WebViewUtils;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter
        extends
        Binding<InAppBrowserFragment>
        implements
        Provider<InAppBrowserFragment>,
        MembersInjector<InAppBrowserFragment> {

    /**
     * Set in attach and read in injectMembers.
     */
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        // The arguments are the provide key, the members key, the singleton flag and the class
        // recorded as requiring the binding. With the flag false, each get call returns a new
        // fragment.
        super(
                "issf.issfnews.android.webview.InAppBrowserFragment",
                "members/issf.issfnews.android.webview.InAppBrowserFragment",
                false,
                InAppBrowserFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key string must match the key the graph uses for that type. The fragment class is
        // passed as the requester of each dependency.
        _webViewUtils = (Binding<WebViewUtils>) linker
                .requestBinding(
                        "issf.issfnews.android.web.WebViewUtils",
                        InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker
                .requestBinding(
                        "issf.issfnews.android.utils.ExternalIntentHandler",
                        InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker
                .requestBinding(
                        "issf.issfnews.android.webview.WebViewClientFactory",
                        InAppBrowserFragment.class);
    }

    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into injectMembersBindings and none into getBindings, because the
        // constructor takes no arguments.
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get() {
        // The constructor runs before any field is set, so it cannot rely on these fields having
        // come from this adapter.
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InAppBrowserFragment object) {
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler
                .get();
        object._webViewClientFactory = _webViewClientFactory
                .get();
    }

}
