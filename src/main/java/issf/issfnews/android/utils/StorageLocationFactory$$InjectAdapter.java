package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} which also implements {@code Provider}, 
 * which acts a ctor-injection adapter for objects of type StorageLocationFactory .
 * <p>
 * This {@code Binding} supports circular references between objects being injected. This implementation is eager. This 
 * binding is always linked.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
  /** Creates a new binding to {@code StorageLocationFactory}. */
  public StorageLocationFactory$$InjectAdapter() {
    // Singleton provider binding; the no-arg constructor means get() needs no linked dependencies.
    super("issf.issfnews.android.utils.StorageLocationFactory", "members/issf.issfnews.android.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  /**
   * Returns an instance of type E, which has been fully injected.
   */
  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
