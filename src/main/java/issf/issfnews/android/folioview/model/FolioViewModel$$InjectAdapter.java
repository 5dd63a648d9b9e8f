/*
 * Dagger adapter that builds FolioViewModel by constructor injection. attach looks up the
 * OverlayBindingActionService and SignalFactory bindings, getDependencies lists both as needed to
 * provide the instance, and get passes their values to the constructor. attach has to come before
 * get, since both binding fields are null until it runs.
 */
package issf.issfnews.android.folioview.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injected constructor.
 * This class can be used to inject a class that has constructor-injected
 * dependencies, but no members of its own.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements
    Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;

    public FolioViewModel$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching FolioViewModel's @Singleton
        // annotation.
        super("issf.issfnews.android.folioview.model.FolioViewModel",
                "members/issf.issfnews.android.folioview.model.FolioViewModel", true, FolioViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>)
                linker.requestBinding("issf.issfnews.android.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", FolioViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into getBindings rather than injectMembersBindings because they are constructor
        // arguments; FolioViewModel has no injected fields.
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }

    @Override
    public FolioViewModel get() {

        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
