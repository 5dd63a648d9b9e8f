package issf.issfnews.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ModelObjectCache>} with a reference to each of
 * its dependencies.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
    implements MembersInjector<ModelObjectCache>,
               Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertypeBinding;

  /**
   * Creates a new binding to {@link ModelObjectCache}, injecting to that
   * class' constructor or its static members.
   */
  public ModelObjectCache$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on the class.
    super("issf.issfnews.android.persistence.ModelObjectCache", "members/issf.issfnews.android.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Links {@code ModelObjectCache} to the injection library.
   * this links to all {@code Inject} dependencies.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    // The false and true flags let this resolve even though ReferenceObjectCache declares no
    // injected members.
    supertypeBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  /**
   * Get a {@code Set<Binding>} with all of this object's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The no-argument constructor means every dependency arrives by member injection, none through
    // get.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertypeBinding);
  }

  /**
   * Create a new injected object whenever
   * {@code Provider<ModelObjectCache>} is injected.
   * Injects or inflates and creates an instance of ModelObjectCache and
   * injects to all dependencies.  Super method creates an injectable
   * object without all dependencies bound.  Alternatively injecting members to
   * an existing object.
   */
  @Override public ModelObjectCache get() {
    // applicationGraph stays null until injectMembers runs, so put must not be called before then.
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies itself, and injects to its parent's {@code MembersInjector}.
   */
  @Override public void injectMembers(ModelObjectCache object) {
    // The own field is set first, then the supertype members.
    object.applicationGraph = applicationGraph.get();
    supertypeBinding.injectMembers(object);
  }

}
