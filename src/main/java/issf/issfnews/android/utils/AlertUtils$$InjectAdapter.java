/*
 * Dagger provider that builds the singleton AlertUtils with its no-argument constructor, then
 * fills its three injected fields. attach must run first to resolve the preference, network and
 * thread bindings. getDependencies lists them as member-injection dependencies, and get calls
 * injectMembers right after construction, so every instance get returns has its fields set.
 */
package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's Singleton annotation.
    super("issf.issfnews.android.utils.AlertUtils", "members/issf.issfnews.android.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("issf.issfnews.android.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members set, not the get set, because AlertUtils receives them through
    // fields rather than constructor parameters.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  /**
   * This can also fill an instance built elsewhere; each field gets whatever its binding provides
   * at the time of the call.
   */
  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
