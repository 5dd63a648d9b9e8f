/*
 * Dagger members-injection binding for WebOverlayView, with no provision binding of its own.
 * attach() looks up two bindings through the Linker: the lifecycle delegate factory and the
 * members binding of DpsAbstractWebView. getDependencies() reports both to the graph.
 * injectMembers() sets this class's field and then hands the same object to the superclass binding
 * so inherited injected fields are filled as well.
 */
package issf.issfnews.android.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory;
import issf.issfnews.android.webview.DpsAbstractWebView;

import java.util.Set;

/**
 * A Dagger Adapter for issf.issfnews.android.content.overlays.web.WebOverlayView.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    /**
     * Members binding of the superclass, used only to chain injection up the class hierarchy.
     */
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter()
    {
        // The "members/" key and the null provide key mark this adapter as supplying field
        // injection only, never new instances.
        super(null, "members/issf.issfnews.android.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory",
                WebOverlayView.class);
        // Requests the superclass members binding rather than a provider, so its injectMembers can
        // be applied to this subclass instance.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/issf.issfnews.android.webview.DpsAbstractWebView", WebOverlayView.class,
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencies)
    {
        dependencies.add(_contentLifecycleDelegateFactory);
        dependencies.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object)
    {
        // The field is package-private so the adapter in the same package can assign it directly;
        // attach() must already have run or this binding is null.
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        supertype.injectMembers(object);
    }
}
