package issf.issfnews.android.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import issf.issfnews.android.persistence.PersistenceManager;

/**
 * Static injections. This extends {@code StaticInjection} by the
 * following naming convention: class's full package, then ".", then class name,
 * then the string "$$", then the string "StaticInjection"
 */
public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", Subscription.class);
  }

  @Override
  public void inject() {
    // Must run before Subscription.getDao is first called, because getDao dereferences this static
    // field.
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
