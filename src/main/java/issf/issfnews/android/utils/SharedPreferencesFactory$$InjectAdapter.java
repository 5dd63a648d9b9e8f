package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedPreferencesFactory>} which also implements {@code Provider}, 
 * which acts a ctor-injection adapter for objects of type SharedPreferencesFactory .
 * <p>
 * This {@code Binding} supports circular references between objects being injected. This implementation is eager. This 
 * binding is always linked.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  /** Creates a new binding to {@code SharedPreferencesFactory}. */
  public SharedPreferencesFactory$$InjectAdapter() {
    // Provider binding with a non-null provider key; the true flag makes it a singleton, in line
    // with @Singleton on the class.
    super("issf.issfnews.android.utils.SharedPreferencesFactory", "members/issf.issfnews.android.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  /**
   * Returns an instance of type E, which has been fully injected.
   */
  @Override
  public SharedPreferencesFactory get() {
    // The class has no injected fields, so the plain constructor call yields a complete instance
    // and nothing needs attaching.
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
