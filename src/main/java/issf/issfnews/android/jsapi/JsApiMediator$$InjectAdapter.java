/*
 * Performs field injection for JsApiMediator: attach looks up the ThreadUtils binding by its
 * class-name key, getDependencies reports it to the linker, and injectMembers writes the resolved
 * instance into _threadUtils. The null provide key means no provider is offered, so mediators are
 * created with new and injected from their own constructor.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
    private Binding<ThreadUtils> _threadUtils;

    public JsApiMediator$$InjectAdapter() {
        super(null, "members/issf.issfnews.android.jsapi.JsApiMediator", false, JsApiMediator.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", JsApiMediator.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(JsApiMediator object) {
        object._threadUtils = _threadUtils.get();
    }
}
