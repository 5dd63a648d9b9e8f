/*
 * Dagger binding that builds a ViewControllerFactory and fills its three injected fields. The
 * linker calls attach first to resolve the SignalFactory, FolioViewUtils and SettingsService
 * bindings by key, and getDependencies then reports them. get constructs the factory with its
 * no-argument constructor and passes it to injectMembers, which copies each resolved value into
 * the matching field.
 */
package issf.issfnews.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The two keys name the provided type and its members-injection entry, and the true flag marks
    // the binding as a singleton, matching the class annotation.
    super("issf.issfnews.android.folioview.controller.ViewControllerFactory", "members/issf.issfnews.android.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All three go in injectBindings rather than getBindings because they are set on fields after
    // construction, not passed to the constructor.
    injectBindings.add(_signalFactory);
    injectBindings.add(_folioViewUtils);
    injectBindings.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    // The binding fields stay null until attach has run, so injection must come after linking.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
