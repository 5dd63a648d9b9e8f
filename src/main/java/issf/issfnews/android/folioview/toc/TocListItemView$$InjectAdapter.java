/*
 * Fills TocListItemView's injected BitmapFactory field. attach resolves the BitmapFactory binding
 * by its class name, getDependencies lists it for members injection, and injectMembers assigns its
 * instance, which needs attach to have run first.
 */
package issf.issfnews.android.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of {@link TocListItemView}
 *
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  private Binding<issf.issfnews.android.image.BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.folioview.toc.TocListItemView", NOT_SINGLETON, TocListItemView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<issf.issfnews.android.image.BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    // The target field is package-visible in TocListItemView, so it can be set directly from here.
    object._bitmapFactory = _bitmapFactory.get();
  }

}
