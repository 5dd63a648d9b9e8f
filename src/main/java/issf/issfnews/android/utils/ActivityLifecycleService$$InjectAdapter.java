/*
 * Dagger provider that builds ActivityLifecycleService through its constructor. attach must run
 * first to look up the application and signal factory bindings. getDependencies reports both as
 * dependencies needed by get, and get passes their current values straight to the constructor.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's Singleton annotation.
    super("issf.issfnews.android.utils.ActivityLifecycleService", "members/issf.issfnews.android.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("issf.issfnews.android.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Construction registers a lifecycle listener with the application, so each new instance adds
    // one more listener; scoping decides how often this runs.
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
