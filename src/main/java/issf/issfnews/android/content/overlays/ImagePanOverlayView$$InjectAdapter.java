/*
 * Supplies the three injected fields of ImagePanOverlayView. attach looks up one binding per field
 * type from the linker, getDependencies reports them to the graph, and injectMembers copies each
 * binding's current value into the view. attach must run before injectMembers, or the binding
 * fields are still null.
 */
package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.utils.factories.ViewFactory;

import java.util.Set;

/**
 * Members injector for {@link ImagePanOverlayView}.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key means this binding only fills in fields of an existing view and never
    // constructs one.
    super(null, "members/issf.issfnews.android.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }
  
  @Override 
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("issf.issfnews.android.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("issf.issfnews.android.content.RendererFactory", ImagePanOverlayView.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    // All three go into the injected set because they are field injections; nothing is added for a
    // constructor.
    injectedBindings.add(_viewFactory);
    injectedBindings.add(_folioViewUtils);
    injectedBindings.add(_rendererFactory);
  }

  @Override 
  public void injectMembers(ImagePanOverlayView object) {
    // Each call asks every binding for its value again, so whether views share instances depends
    // on the bindings' scope.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }

}
