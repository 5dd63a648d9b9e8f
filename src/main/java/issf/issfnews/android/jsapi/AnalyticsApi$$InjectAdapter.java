/*
 * Builds AnalyticsApi instances for Dagger's object graph: attach looks up the TrackerService
 * binding and the members binding of JsApiService, getDependencies reports them, and get calls the
 * constructor and then injects the superclass fields. attach must run before get or injectMembers,
 * because both read the bindings it stores.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements Provider<AnalyticsApi>, MembersInjector<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton on AnalyticsApi.
    super("issf.issfnews.android.jsapi.AnalyticsApi", "members/issf.issfnews.android.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", AnalyticsApi.class);
    // The members key asks only for JsApiService's injectable fields; JsApiService itself is never
    // constructed here.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
