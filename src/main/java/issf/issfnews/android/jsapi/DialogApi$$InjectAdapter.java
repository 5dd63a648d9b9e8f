/*
 * Supplies DialogApi instances to Dagger's object graph. attach resolves the two bindings, and get
 * builds a DialogApi from the resolved ExternalIntentHandler and then runs JsApiService member
 * injection on it. attach must run before get or injectMembers, because both binding fields stay
 * null until then.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.ExternalIntentHandler;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
        implements MembersInjector<DialogApi>, Provider<DialogApi> {
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public DialogApi$$InjectAdapter() {
        // Registers under both the provider key and the members key as a singleton binding, with
        // DialogApi as the class that requires it.
        super(
                "issf.issfnews.android.jsapi.DialogApi",
                "members/issf.issfnews.android.jsapi.DialogApi",
                true,
                DialogApi.class);
    }

    @Override
    public void attach(Linker linker) {
        externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "issf.issfnews.android.utils.ExternalIntentHandler",
                DialogApi.class);
        // The members key with these flags requests only field injection for the superclass.
        supertype = (Binding<JsApiService>) linker.requestBinding(
                "members/issf.issfnews.android.jsapi.JsApiService",
                DialogApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        bindings.add(externalIntentHandler);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DialogApi get() {
        DialogApi result = new DialogApi(externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DialogApi object) {
        supertype.injectMembers(object);
    }

}
