/*
 * Dagger binding that creates AnalyticsAppStartCloseMonitor and fills its injected
 * SharedPreferencesFactory field. attach must run first, because it resolves the factory binding
 * that injectMembers reads; get builds the monitor with its no-argument constructor and then
 * injects it.
 */
package issf.issfnews.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.SharedPreferencesFactory;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // monitor.
    super("issf.issfnews.android.analytics.AnalyticsAppStartCloseMonitor", "members/issf.issfnews.android.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("issf.issfnews.android.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionSet, Set<Binding<?>> dependencySet) {
    // The factory is listed as a dependency so the linker resolves it before this binding provides
    // monitors.
    dependencySet.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
