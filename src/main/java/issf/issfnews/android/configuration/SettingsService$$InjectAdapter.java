/*
 * Supplies SettingsService to the Dagger object graph. attach looks up bindings for the four
 * constructor dependencies by key, getDependencies reports them so the graph can be checked, and
 * get calls the constructor with each binding's current value. attach must run before get or
 * getDependencies, because the binding fields stay null until it does.
 */
package issf.issfnews.android.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * Filled in by attach; each holds the binding that supplies the matching SettingsService
   * constructor argument.
   */
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; the true flag
    // marks the binding as a singleton, matching the @Singleton on SettingsService.
    super("issf.issfnews.android.configuration.SettingsService", "members/issf.issfnews.android.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second argument names SettingsService as the class that needs this binding.
    configService = (Binding<ConfigService>) linker.requestBinding("issf.issfnews.android.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("issf.issfnews.android.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the provision set is filled; injectMembersBindings stays empty because get builds the
    // object through its constructor alone.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // The arguments must stay in the order of the SettingsService constructor's parameters.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
