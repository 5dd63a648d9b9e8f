/*
 * Injects eleven dependencies into the package-visible fields of FolioViewController for the
 * Dagger runtime. attach asks the linker for one binding per dependency, keyed by its fully
 * qualified class name. getDependencies reports those bindings so the graph can be checked,
 * including for cycles. injectMembers then pulls an instance from each binding and assigns it to
 * the matching controller field. attach must run before either of the other two methods, because
 * every binding field is null until it does.
 */
package issf.issfnews.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.AnalyticsFolioController;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.Set;

/**
 * A {@link Binding} implementation that creates and injects members.
 * It implements {@link MembersInjector} to allow lookup of that functionality
 * with {@link Binding#injectMembers(Object)}.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the resolved binding for the FolioViewController field of the same name; they
   * are filled only by attach and read by getDependencies and injectMembers.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The null first argument gives no provide key, so this binding can only inject members of an
    // existing controller, never create one; the "members/" key names that role, and false marks
    // it as not a singleton.
    super(null, "members/issf.issfnews.android.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every key string must match the key of a binding elsewhere in the graph; passing
    // FolioViewController.class as the requester tells the linker which class needs the
    // dependency.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("issf.issfnews.android.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("issf.issfnews.android.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("issf.issfnews.android.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("issf.issfnews.android.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("issf.issfnews.android.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("issf.issfnews.android.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven bindings go into injectMembersBindings and getBindings is left empty, because
    // this binding never constructs a controller and so has no constructor dependencies.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Complete the injection of the specified <code>folioViewController</code>'s
   * members.
   * <p>
   * This method is invoked by the Dagger framework.  It
   * should not normally be invoked by application code.
   *
   * @see Binding#injectMembers
   */
  @Override
  public void injectMembers(FolioViewController folioViewController) {
    // Each get() returns whatever its binding provides, singleton or fresh, and it is written
    // straight into the controller field; the constructor of FolioViewController triggers this
    // injection before it reads any of these fields, for example _viewFactory.
    folioViewController._viewFactory = _viewFactory.get();
    folioViewController._controllerFactory = _controllerFactory.get();
    folioViewController._folioViewUtils = _folioViewUtils.get();
    folioViewController._settingsService = _settingsService.get();
    folioViewController._navController = _navController.get();
    folioViewController._analyticsFolioController = _analyticsFolioController.get();
    folioViewController._activityLifecycleService = _activityLifecycleService.get();
    folioViewController._memoryManager = _memoryManager.get();
    folioViewController._threadUtils = _threadUtils.get();
    folioViewController._folioViewModel = _folioViewModel.get();
    folioViewController._mediaManager = _mediaManager.get();
  }

}
