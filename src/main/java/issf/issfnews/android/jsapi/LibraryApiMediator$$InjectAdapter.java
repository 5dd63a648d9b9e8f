/*
 * Performs field injection for LibraryApiMediator. attach resolves the eight service bindings by
 * class-name key, plus a members binding for JsApiMediator. getDependencies reports all nine as
 * field dependencies so the linker can check them. injectMembers writes each service into its
 * field and then delegates to the parent binding for the inherited _threadUtils.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
    private Binding<AnalyticsApi> _analyticsApi;
    private Binding<AuthenticationApi> _authenticationApi;
    private Binding<ConfigurationApi> _configurationApi;
    private Binding<DeviceApi> _deviceApi;
    private Binding<DialogApi> _dialogApi;
    private Binding<LibraryApi> _libraryApi;
    private Binding<SettingsApi> _settingsApi;
    private Binding<TransactionApi> _transactionApi;
    /**
     * Members binding for JsApiMediator, covering the fields declared in the parent class.
     */
    private Binding<JsApiMediator> supertype;

    public LibraryApiMediator$$InjectAdapter() {
        // The null provide key and false flag mean the graph injects an existing mediator but
        // never constructs or keeps one; each WebView's mediator is created with new.
        super(null, "members/issf.issfnews.android.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("issf.issfnews.android.jsapi.AuthenticationApi", LibraryApiMediator.class);
        _libraryApi = (Binding<LibraryApi>) linker.requestBinding("issf.issfnews.android.jsapi.LibraryApi", LibraryApiMediator.class);
        _transactionApi = (Binding<TransactionApi>) linker.requestBinding("issf.issfnews.android.jsapi.TransactionApi", LibraryApiMediator.class);
        _dialogApi = (Binding<DialogApi>) linker.requestBinding("issf.issfnews.android.jsapi.DialogApi", LibraryApiMediator.class);
        _deviceApi = (Binding<DeviceApi>) linker.requestBinding("issf.issfnews.android.jsapi.DeviceApi", LibraryApiMediator.class);
        _settingsApi = (Binding<SettingsApi>) linker.requestBinding("issf.issfnews.android.jsapi.SettingsApi", LibraryApiMediator.class);
        _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("issf.issfnews.android.jsapi.ConfigurationApi", LibraryApiMediator.class);
        _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("issf.issfnews.android.jsapi.AnalyticsApi", LibraryApiMediator.class);
        // Requested under the members/ key, so it injects the parent's fields without providing a
        // JsApiMediator.
        supertype = (Binding<JsApiMediator>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationApi);
        injectMembersBindings.add(_libraryApi);
        injectMembersBindings.add(_transactionApi);
        injectMembersBindings.add(_dialogApi);
        injectMembersBindings.add(_deviceApi);
        injectMembersBindings.add(_settingsApi);
        injectMembersBindings.add(_configurationApi);
        injectMembersBindings.add(_analyticsApi);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LibraryApiMediator object) {
        // Each get yields what that service's binding supplies; for the @Singleton LibraryApi,
        // that is one object shared by all mediators.
        object._authenticationApi = _authenticationApi.get();
        object._libraryApi = _libraryApi.get();
        object._transactionApi = _transactionApi.get();
        object._dialogApi = _dialogApi.get();
        object._deviceApi = _deviceApi.get();
        object._settingsApi = _settingsApi.get();
        object._configurationApi = _configurationApi.get();
        object._analyticsApi = _analyticsApi.get();
        // Runs after the subclass fields are set, and fills _threadUtils.
        supertype.injectMembers(object);
    }
}
