/*
 * Dagger members-injection binding for HtmlLibraryView that fills its WebViewUtils and
 * ExternalIntentHandler fields. The linker calls attach to request both bindings by type name, and
 * getDependencies reports them as members dependencies. injectMembers then assigns each binding's
 * current instance to the matching field.
 */
package issf.issfnews.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.web.WebViewUtils;

import java.util.Set;

public final class HtmlLibraryView$$InjectAdapter
        extends
        Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public HtmlLibraryView$$InjectAdapter() {
        // With a null provide key, the graph can only inject an existing view and never builds
        // one; false means the binding is not a singleton.
        super(null, "members/issf.issfnews.android.library.HtmlLibraryView", false,
                HtmlLibraryView.class);
    }

    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker
                .requestBinding("issf.issfnews.android.web.WebViewUtils",
                        HtmlLibraryView.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker
                .requestBinding(
                        "issf.issfnews.android.utils.ExternalIntentHandler",
                        HtmlLibraryView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public void injectMembers(HtmlLibraryView object) {
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }

}
