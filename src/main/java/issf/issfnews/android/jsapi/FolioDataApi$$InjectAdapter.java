/*
 * Supplies FolioDataApi instances to Dagger's object graph. attach resolves the FolioViewModel,
 * FolioViewUtils and superclass member bindings. get builds FolioDataApi through its
 * package-private constructor from the first two, then injects the JsApiService members. The
 * binding fields are null until attach runs, so attach has to precede get and injectMembers.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
        implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

    public FolioDataApi$$InjectAdapter() {
        // Registered as a singleton binding under both the provider key and the members key.
        super("issf.issfnews.android.jsapi.FolioDataApi",
                "members/issf.issfnews.android.jsapi.FolioDataApi",
                true,
                FolioDataApi.class);
    }

    @Override
    public void attach(Linker linker) {
        folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
                "issf.issfnews.android.folioview.model.FolioViewModel",
                FolioDataApi.class);
        folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "issf.issfnews.android.folioview.controller.FolioViewUtils",
                FolioDataApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding(
                "members/issf.issfnews.android.jsapi.JsApiService",
                FolioDataApi.class,
                false,
                true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go into bindings, while the superclass member binding goes into
        // injectMembersBindings, so the graph can tell construction dependencies from field
        // injection.
        bindings.add(folioViewModel);
        bindings.add(folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FolioDataApi get() {
        FolioDataApi result = new FolioDataApi(
                folioViewModel.get(), folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioDataApi object) {
        supertype.injectMembers(object);
    }
}
