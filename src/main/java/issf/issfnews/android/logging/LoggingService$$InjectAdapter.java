/*
 * Dagger binding that creates LoggingService and assigns its four injected fields. attach resolves
 * one binding per dependency and must run before get or injectMembers, which read those bindings.
 * getDependencies lists all four as members-injection dependencies because the constructor takes
 * no arguments. get constructs with new and then injects.
 */
package issf.issfnews.android.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing methods used to inject dependencies
 * into an Activity, Fragment, etc.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // LoggingService, so the graph keeps one instance.
    super("issf.issfnews.android.logging.LoggingService", "members/issf.issfnews.android.logging.LoggingService", true, LoggingService.class);
  }
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of a dependency, with LoggingService.class
    // recorded as the requester.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("issf.issfnews.android.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }
  @Override
  public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(LoggingService object) {
    // Package-visible fields on LoggingService are assigned directly from each resolved binding.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
