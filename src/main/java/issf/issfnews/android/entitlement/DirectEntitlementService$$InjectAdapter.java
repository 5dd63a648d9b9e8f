/*
 * Supplies the DirectEntitlementService singleton to the Dagger object graph through constructor
 * injection. attach resolves one binding for each constructor argument. getDependencies lists them
 * all as get-dependencies, so the graph can build them first. get passes each binding's instance
 * to the constructor, in the order the constructor declares them. The class has no
 * members-injection step.
 */
package issf.issfnews.android.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.HttpUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection site.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    super("issf.issfnews.android.entitlement.DirectEntitlementService", "members/issf.issfnews.android.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally by the framework to wire up references to the objects
   * needed when creating an instance.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name, and DirectEntitlementService is passed as the
    // requester, so a missing binding can be traced back to this class.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("issf.issfnews.android.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("issf.issfnews.android.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // Argument order must match the constructor signature: signal factory, HTTP utilities,
    // settings, device utilities, parser.
    DirectEntitlementService result = new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
    return result;
  }

}
