/*
 * Dagger adapter that fills ContentViewModel's injected SignalFactory field. attach resolves the
 * binding through the Linker, getDependencies reports it, and injectMembers copies its value into
 * the object. attach must run before injectMembers, because the binding field is null until then.
 */
package issf.issfnews.android.folioview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

/**
 * Injects the members of {@link ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel>
        implements MembersInjector<ContentViewModel> {
    private Binding<SignalFactory> _signalFactory;

    public ContentViewModel$$InjectAdapter() {
        // The null provide key, together with the members key, makes this binding usable only for
        // member injection and not for constructing instances; false marks it as not singleton.
        super(null, "members/issf.issfnews.android.folioview.model.ContentViewModel", false,
                ContentViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory",
                ContentViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(ContentViewModel object) {
        object._signalFactory = _signalFactory.get();
    }
}
