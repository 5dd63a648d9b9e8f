/*
 * Supplies FolioActivity instances to the dependency graph and fills their injected fields. attach
 * asks the Linker for one binding per dependency, keyed by its fully qualified class name, and
 * stores each in a field. injectMembers then reads a value from every stored binding into the
 * activity's package-visible fields and hands the object to the DpsActivity members binding. get
 * builds an activity and runs the same injection. attach must therefore run before get or
 * injectMembers, since until then every binding field is null.
 */
package issf.issfnews.android.folioview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.ContentFactory;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.controller.ViewControllerFactory;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;
import issf.issfnews.android.folioview.gesture.FolioViewGestureListener;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.BitmapPool;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.DpsActivity;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioActivity>} that creates the activity and injects its fields.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
    implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Members injector for DpsActivity, so that the superclass's own injected fields are filled
   * after this class's fields.
   */
  private Binding<DpsActivity> supertype;

  public FolioActivity$$InjectAdapter() {
    // The first key provides the activity itself, and the "members/" key names its field injector.
    // Passing false means this is not a singleton, so each get builds a new activity.
    // FolioActivity.class is recorded as the class the bindings are needed by.
    super("issf.issfnews.android.folioview.FolioActivity", "members/issf.issfnews.android.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // requestBinding looks up or schedules the binding for the given key. FolioActivity.class is
    // passed as the class that needs it, so an unresolved key can be traced back to this activity.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("issf.issfnews.android.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("issf.issfnews.android.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("issf.issfnews.android.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("issf.issfnews.android.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("issf.issfnews.android.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("issf.issfnews.android.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("issf.issfnews.android.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("issf.issfnews.android.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("issf.issfnews.android.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("issf.issfnews.android.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("issf.issfnews.android.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The "members/" prefix asks for DpsActivity's field injector rather than a provider of a new
    // DpsActivity, because the activity is a DpsActivity and only its inherited fields need
    // filling.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/issf.issfnews.android.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Creates a new FolioActivity and injects its members.
   */
  @Override
  public FolioActivity get() {
    // The constructor takes no arguments, so no bindings are read here. All dependencies arrive
    // through injectMembers afterwards.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(FolioActivity object) {
    // Each get returns whatever the dependency's own binding produces, singleton or new instance.
    // The fields are package-private on FolioActivity, which is why this class must live in the
    // same package to assign them directly.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // The superclass is injected last, after every FolioActivity field is set.
    supertype.injectMembers(object);
  }

  /**
   * Adds the dependencies of the {@code @Inject} fields and the supertype
   * to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed under injectMembersBindings because all of them are used by field
    // injection. getBindings is left unchanged because building the activity through its
    // no-argument constructor needs none of them. The supertype is included so that the graph also
    // links DpsActivity's dependencies.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }

}
