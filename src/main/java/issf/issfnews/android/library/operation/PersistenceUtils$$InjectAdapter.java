/*
 * Binds PersistenceUtils as a singleton built with its no-argument constructor. It has no injected
 * members, so nothing needs attaching.
 */
package issf.issfnews.android.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
  implements Provider<PersistenceUtils>
{
  public PersistenceUtils$$InjectAdapter()
  {
    super("issf.issfnews.android.library.operation.PersistenceUtils", "members/issf.issfnews.android.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  public PersistenceUtils get() {
    return new PersistenceUtils();
  }
}
