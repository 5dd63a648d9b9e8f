/*
 * Dagger binding for ContentFactory: attach asks the linker for the bindings of its seven
 * dependencies, and getDependencies reports them. get creates an instance with the no-argument
 * constructor and then fills its fields through injectMembers. attach must run before get or
 * injectMembers, because until then every binding field is null. The fields on ContentFactory are
 * package-private, and this adapter sits in the same package so it can assign them.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as the Provider that creates new ContentFactory objects and as the MembersInjector
 * that fills the fields of an existing one.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // Registers the provide key and the members key for ContentFactory; the true argument marks
    // the binding as a singleton, matching the @Singleton annotation on the class.
    super("issf.issfnews.android.content.ContentFactory", "members/issf.issfnews.android.content.ContentFactory",
        true, ContentFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request passes ContentFactory.class as the requiring object, so a missing binding is
    // reported against ContentFactory.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
            "issf.issfnews.android.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
            "issf.issfnews.android.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
            "issf.issfnews.android.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding(
            "issf.issfnews.android.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
            "issf.issfnews.android.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
            "issf.issfnews.android.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
            "issf.issfnews.android.utils.ActivityLifecycleService", ContentFactory.class);

  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set and none into getBindings, because the constructor takes
    // no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  @Override public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
