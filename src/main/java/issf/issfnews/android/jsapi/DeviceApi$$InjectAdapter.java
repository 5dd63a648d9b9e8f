/*
 * Supplies DeviceApi to Dagger: attach resolves the DeviceUtils, NetworkUtils and
 * PurchasingServiceFactory bindings plus the JsApiService members binding. getDependencies reports
 * the three constructor bindings for get and the members binding for injection, and get constructs
 * the object and then injects it. attach must come before get or injectMembers, which read the
 * stored bindings.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements Provider<DeviceApi>, MembersInjector<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the @Singleton on
    // DeviceApi.
    super("issf.issfnews.android.jsapi.DeviceApi", "members/issf.issfnews.android.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("issf.issfnews.android.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Constructor arguments are taken in the order DeviceUtils, NetworkUtils,
    // PurchasingServiceFactory, matching DeviceApi's constructor; field injection then runs on the
    // built object.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    // Only JsApiService's fields are injected, because DeviceApi's own fields are set through its
    // constructor.
    supertype.injectMembers(object);
  }

}
