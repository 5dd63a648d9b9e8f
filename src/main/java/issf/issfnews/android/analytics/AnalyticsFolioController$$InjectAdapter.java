/*
 * Dagger binding that creates AnalyticsFolioController and injects its FolioViewUtils and
 * TrackerService fields. The linker must call attach first to resolve both bindings. get then
 * builds the controller with its no-argument constructor and runs injectMembers, which reads the
 * two resolved bindings.
 */
package issf.issfnews.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.FolioViewUtils;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // controller.
    super("issf.issfnews.android.analytics.AnalyticsFolioController", "members/issf.issfnews.android.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionSet, Set<Binding<?>> dependencySet) {
    // Both bindings are reported as dependencies so the linker resolves them before this binding
    // supplies controllers.
    dependencySet.add(_folioViewUtils);
    dependencySet.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    // Fields are filled in the same order in which attach requested their bindings.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
