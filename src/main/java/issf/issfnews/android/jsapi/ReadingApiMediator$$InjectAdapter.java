/*
 * Fills a ReadingApiMediator's injected service fields with Dagger. attach looks up one binding
 * per service type and the members binding of JsApiMediator. getDependencies reports every one of
 * them as a members-injection dependency. injectMembers copies an instance from each binding into
 * the matching field, then passes the same object to the superclass binding. attach has to run
 * before injectMembers, because the binding fields stay null until then.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Implements MembersInjector but not Provider, so it can fill an existing mediator but never
 * creates one.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  /**
   * Members binding of JsApiMediator, used to fill the fields that the superclass declares.
   */
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The provide key is null and only the members key is given, which matches the absence of a
    // get method.
    super(null, "members/issf.issfnews.android.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  @Override public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("issf.issfnews.android.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("issf.issfnews.android.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("issf.issfnews.android.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("issf.issfnews.android.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("issf.issfnews.android.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("issf.issfnews.android.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("issf.issfnews.android.jsapi.FolioDataApi", ReadingApiMediator.class);
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into getBindings, because all of them are
    // used only by injectMembers.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Runs after this class's own fields are set, so both the subclass fields and the
    // JsApiMediator fields are filled on the same object.
    supertype.injectMembers(object);
  }
}
