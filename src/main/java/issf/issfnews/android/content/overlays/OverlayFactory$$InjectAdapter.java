/*
 * Builds OverlayFactory instances for the Dagger 1 object graph and fills their injected fields.
 * attach asks the Linker for one binding per dependency, keyed by its fully qualified class name,
 * and stores each in a field of this adapter. getDependencies reports those same thirteen bindings
 * to the graph. get creates the factory with its no-argument constructor and passes it to
 * injectMembers, which copies each binding's value into the matching field. attach must have run
 * before get or injectMembers, because until then every binding field here is null.
 */
package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.MediaUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link issf.issfnews.android.content.overlays.OverlayFactory} objects.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory>
    implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * One binding per injected field of OverlayFactory, all null until attach fills them.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    super("issf.issfnews.android.content.overlays.OverlayFactory", "members/issf.issfnews.android.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Passing OverlayFactory.class as the requester lets the linker name this class when a key
    // cannot be resolved; the unchecked cast relies on each key naming the same type as the field.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("issf.issfnews.android.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("issf.issfnews.android.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("issf.issfnews.android.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("issf.issfnews.android.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("issf.issfnews.android.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("issf.issfnews.android.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("issf.issfnews.android.utils.MediaUtils", OverlayFactory.class);
  }

  /**
   * Used internally to collect dependencies at compile time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and getBindings stays untouched,
    // because OverlayFactory takes nothing through its constructor and gets all thirteen values
    // through field injection.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Construction and injection are two steps, so the new object briefly exists with all fields
   * null; nothing else sees it before injectMembers returns.
   */
  @Override public OverlayFactory get() {
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * The target fields are package-private, so this assignment works only because the adapter sits
   * in the same package as OverlayFactory; whether each get() returns a shared or a fresh object
   * is up to that dependency's own binding.
   */
  @Override public void injectMembers(OverlayFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
