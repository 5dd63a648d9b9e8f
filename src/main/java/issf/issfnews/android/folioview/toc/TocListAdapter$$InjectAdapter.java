/*
 * Fills TocListAdapter's injected ThreadUtils field. attach looks up the ThreadUtils binding
 * through the Linker, getDependencies reports it for members injection, and injectMembers copies
 * its instance into the adapter, so attach has to run before injectMembers.
 */
package issf.issfnews.android.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of {@link TocListAdapter}
 *
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  private Binding<issf.issfnews.android.utils.concurrent.ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.folioview.toc.TocListAdapter", NOT_SINGLETON, TocListAdapter.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The lookup key is the dependency's fully qualified class name, and TocListAdapter is passed
    // as the class that needs it.
    _threadUtils = (Binding<issf.issfnews.android.utils.concurrent.ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    // This assigns the package-visible field directly, which is why _threadUtils in TocListAdapter
    // is not private.
    object._threadUtils = _threadUtils.get();
  }

}
