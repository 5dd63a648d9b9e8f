/*
 * Supplies the six injected fields of OverlayActionTasks.OpenLinkActionTask from the Dagger object
 * graph. Calls must come in order: attach looks up one binding per dependency by its fully
 * qualified type key, getDependencies reports those bindings so the graph can link and validate
 * them, and injectMembers copies each binding's current instance into the task's package-visible
 * fields. The task's constructor injects itself and reads the folio model and file helper right
 * after, so all six bindings must be attached before any task is built.
 */
package issf.issfnews.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * Injects the members of {@code OverlayActionTasks.OpenLinkActionTask}.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields into an
    // existing object and never constructs one; false marks it as not a singleton.
    super(null, "members/issf.issfnews.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key string must match the fully qualified class name the graph was registered under, or
    // the link step cannot resolve it; the task class is passed as the requester for error
    // reporting.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings) {
    // Every dependency goes in injectBindings and none in injectMembersBindings, because the task
    // only receives field values and has no supertype members to inject.
    injectBindings.add(_navigationController);
    injectBindings.add(_trackerService);
    injectBindings.add(_externalIntentHandler);
    injectBindings.add(_fileUtils);
    injectBindings.add(_folioViewModel);
    injectBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Calling this before attach would dereference null binding fields; each get() result replaces
    // whatever the field held before.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
