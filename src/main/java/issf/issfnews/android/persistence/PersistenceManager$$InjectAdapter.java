package issf.issfnews.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PersistenceManager>} with a reference to each of
 * its dependencies.
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
    implements MembersInjector<PersistenceManager>,
               Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  /**
   * Creates a new binding to {@link PersistenceManager}, injecting to that
   * class' constructor or its static members.
   */
  public PersistenceManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on the class.
    super("issf.issfnews.android.persistence.PersistenceManager", "members/issf.issfnews.android.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  /**
   * Links {@code PersistenceManager} to the injection library.
   * this links to all {@code Inject} dependencies.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("issf.issfnews.android.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("issf.issfnews.android.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  /**
   * Get a {@code Set<Binding>} with all of this object's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // There is no supertype binding because PersistenceManager extends no class with injected
    // members.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  /**
   * Create a new injected object whenever
   * {@code Provider<PersistenceManager>} is injected.
   * Injects or inflates and creates an instance of PersistenceManager and
   * injects to all dependencies.  Super method creates an injectable
   * object without all dependencies bound.  Alternatively injecting members to
   * an existing object.
   */
  @Override public PersistenceManager get() {
    // Both fields stay null until injectMembers runs right after.
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects to dependencies of the target. {@inheritDoc}  Injects to
   * dependencies of the provided object.
   */
  @Override public void injectMembers(PersistenceManager object) {
    // Fields are assigned directly, which relies on their package-private access.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
