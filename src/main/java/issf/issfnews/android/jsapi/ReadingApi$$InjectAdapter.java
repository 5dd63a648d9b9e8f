/*
 * Lets the dependency graph build and inject ReadingApi. attach resolves FolioViewModel for the
 * constructor and a members binding for FolioApiService, and getDependencies keeps constructor and
 * field dependencies apart. get constructs the object and then injects its inherited fields. The
 * true flag matches @Singleton, so one instance is kept.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.model.FolioViewModel;

import java.util.Set;

import javax.inject.Provider;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioApiService> supertype;

    public ReadingApi$$InjectAdapter() {
        super("issf.issfnews.android.jsapi.ReadingApi", "members/issf.issfnews.android.jsapi.ReadingApi", true, ReadingApi.class);
    }

    @Override
    public void attach(Linker linker) {
        folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", ReadingApi.class);
        supertype = (Binding<FolioApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.FolioApiService", ReadingApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(folioViewModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ReadingApi get() {
        ReadingApi result = new ReadingApi(folioViewModel.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ReadingApi object) {
        // ReadingApi declares no injected fields of its own, so only the parent binding runs.
        supertype.injectMembers(object);
    }
}
