/*
 * Lets the dependency graph build and inject LibraryApi. attach resolves LibraryModel for the
 * constructor and a members binding for FolioApiService. getDependencies reports them as
 * constructor and field dependencies, and get constructs the object, then hands it to the
 * parent-class binding to fill inherited fields. The true flag matches @Singleton, so the graph
 * keeps one instance.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
    private Binding<LibraryModel> libraryModel;
    private Binding<FolioApiService> supertype;

    public LibraryApi$$InjectAdapter() {
        super("issf.issfnews.android.jsapi.LibraryApi", "members/issf.issfnews.android.jsapi.LibraryApi", true, LibraryApi.class);
    }

    @Override
    public void attach(Linker linker) {
        libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", LibraryApi.class);
        supertype = (Binding<FolioApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.FolioApiService", LibraryApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(libraryModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public LibraryApi get() {
        // The constructor runs before any inherited field is injected.
        LibraryApi result = new LibraryApi(libraryModel.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryApi object) {
        supertype.injectMembers(object);
    }
}
