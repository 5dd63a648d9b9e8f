/*
 * Dagger members-injection binding that fills the WebViewUtils field of EntitlementBannerView. The
 * linker first calls attach to obtain the WebViewUtils binding, getDependencies then reports it,
 * and injectMembers copies its current instance into the view's field.
 */
package issf.issfnews.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.web.WebViewUtils;

import java.util.Set;

public final class EntitlementBannerView$$InjectAdapter
        extends
        Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
    private Binding<WebViewUtils> _webViewUtils;

    public EntitlementBannerView$$InjectAdapter() {
        // A null provide key means this binding only injects members of an existing view and never
        // constructs one; false marks it as not a singleton.
        super(null, "members/issf.issfnews.android.library.EntitlementBannerView",
                false, EntitlementBannerView.class);
    }

    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker
                .requestBinding("issf.issfnews.android.web.WebViewUtils",
                        EntitlementBannerView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
    }

    @Override
    public void injectMembers(EntitlementBannerView object) {
        object._webViewUtils = _webViewUtils.get();
    }

}
