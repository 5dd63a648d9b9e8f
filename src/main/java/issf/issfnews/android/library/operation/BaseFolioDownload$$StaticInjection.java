/*
 * Sets the static PersistenceManager field of BaseFolioDownload: attach resolves the binding by
 * its type name, and inject, which must come after attach, stores the instance that binding
 * supplies.
 */
package issf.issfnews.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import issf.issfnews.android.persistence.PersistenceManager;

/**
 * A binding for BaseFolioDownload's static members.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override
  public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
