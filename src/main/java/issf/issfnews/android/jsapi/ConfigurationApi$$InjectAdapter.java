/*
 * Supplies ConfigurationApi to Dagger: attach resolves the DeviceUtils, ExternalIntentHandler and
 * JsApiService members bindings, and getDependencies lists them. get passes the first two to the
 * constructor in that order, then lets injectMembers fill the superclass fields. attach must have
 * run before get or injectMembers, since both read the bindings it stores.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements Provider<ConfigurationApi>, MembersInjector<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // Unlike the analytics, authentication and device adapters, the third argument is false:
    // ConfigurationApi has no @Singleton, so the binding is not scoped as a singleton.
    super("issf.issfnews.android.jsapi.ConfigurationApi", "members/issf.issfnews.android.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", ConfigurationApi.class);
    // The members key asks only for JsApiService's injectable fields; JsApiService itself is not
    // constructed here.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
