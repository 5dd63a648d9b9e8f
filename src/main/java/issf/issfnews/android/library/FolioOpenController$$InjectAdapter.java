/*
 * Dagger binding that both constructs FolioOpenController and injects its SettingsService field.
 * attach resolves the SettingsService binding through the linker, and getDependencies lists it as
 * a members dependency. get builds a new controller through its no-argument constructor and then
 * runs injectMembers on it.
 */
package issf.issfnews.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;

import java.util.Set;

import javax.inject.Provider;

public final class FolioOpenController$$InjectAdapter extends
        Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
    private Binding<SettingsService> _settingsService;

    public FolioOpenController$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so the graph keeps one controller
        // instead of calling get for each request.
        super("issf.issfnews.android.library.FolioOpenController",
                "members/issf.issfnews.android.library.FolioOpenController", true,
                FolioOpenController.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker
                .requestBinding(
                        "issf.issfnews.android.configuration.SettingsService",
                        FolioOpenController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public FolioOpenController get() {
        FolioOpenController result = new FolioOpenController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioOpenController object) {
        object._settingsService = _settingsService.get();
    }

}
