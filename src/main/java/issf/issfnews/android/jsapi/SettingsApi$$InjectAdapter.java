/*
 * Builds SettingsApi for Dagger. get constructs it with the TrackerService from its binding, then
 * injectMembers fills the fields inherited from JsApiService through that class's members binding.
 * attach must run first so that both bindings are set.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    super("issf.issfnews.android.jsapi.SettingsApi", "members/issf.issfnews.android.jsapi.SettingsApi", false, SettingsApi.class);
  }

  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // trackerService is needed by get, so it is a provision dependency; the supertype binding is
    // only used to inject members.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override public SettingsApi get() {
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }
}
