/*
 * Dagger binding that builds LibraryViewModel and fills its injected fields. attach() must run
 * first: it looks up one binding per dependency by its class-name key. getDependencies() then
 * reports those bindings to the linker. get() passes two of them to the constructor and then calls
 * injectMembers(), which sets the five fields from the rest.
 */
package issf.issfnews.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.operation.OperationManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.RenditionUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that automatically injects the LibraryViewModel.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel>
{

    public LibraryViewModel$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, the singleton flag (true
        // here) and the class that requires the bindings.
        super("issf.issfnews.android.library.model.LibraryViewModel", "members/issf.issfnews.android.library.model.LibraryViewModel", true,
                        LibraryViewModel.class);
    }

    private Binding<SignalFactory> signalFactoryBinding;

    private Binding<LibraryModel> libraryModelParamBinding;

    private Binding<LibraryModel> libraryModelFieldBinding;

    private Binding<BackgroundExecutor> executorBinding;

    private Binding<RenditionUtils> renditionUtilsBinding;

    private Binding<SettingsService> settingsServiceBinding;

    private Binding<OperationManager> operationManagerBinding;

    @Override
    public void attach(Linker linker)
    {
        // Each binding is requested by a string key naming its type; its value is read later
        // through get(), once linking has finished.
        signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("issf.issfnews.android.signal.SignalFactory", LibraryViewModel.class);
        libraryModelParamBinding = (Binding<LibraryModel>)linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", LibraryViewModel.class);
        // This uses the same key as the previous line. One binding feeds the constructor argument
        // and this one feeds the _libraryModel field.
        libraryModelFieldBinding = (Binding<LibraryModel>)linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", LibraryViewModel.class);
        executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
        renditionUtilsBinding = (Binding<RenditionUtils>)linker.requestBinding("issf.issfnews.android.utils.RenditionUtils", LibraryViewModel.class);
        settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService", LibraryViewModel.class);
        operationManagerBinding = (Binding<OperationManager>)linker.requestBinding(
                        "issf.issfnews.android.library.operation.OperationManager", LibraryViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Bindings for constructor arguments go into getBindings; bindings only needed for field
        // assignment go into injectMembersBindings.
        getBindings.add(signalFactoryBinding);
        getBindings.add(libraryModelParamBinding);
        injectMembersBindings.add(libraryModelFieldBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(renditionUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
        injectMembersBindings.add(operationManagerBinding);
    }

    @Override
    public LibraryViewModel get()
    {
        // The constructor runs before any field is assigned here, so the object handles its own
        // field injection internally. injectMembers() then assigns the same five fields again from
        // this adapter's bindings.
        LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), libraryModelParamBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryViewModel object)
    {
        object._libraryModel = libraryModelFieldBinding.get();
        object._executor = executorBinding.get();
        object._renditionUtils = renditionUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
        object._operationManager = operationManagerBinding.get();
    }

}
