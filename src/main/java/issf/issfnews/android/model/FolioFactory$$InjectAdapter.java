package issf.issfnews.android.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioFactory>} implementation which
 * <uL>
 * <li>constructs the factory ({@link #get()})
 * <li>injects fields annotated {@code @Inject} ({@link #injectMembers(FolioFactory)})
 * <li>requests and reports the needed bindings (
 * {@link #attach(Linker)} and {@link #getDependencies(Set, Set)}).
 * </ul>
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory>
    implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The provide key is set and singleton is true, matching @Singleton on FolioFactory, so the
    // graph hands out one shared instance.
    super("issf.issfnews.android.model.FolioFactory", "members/issf.issfnews.android.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
        "dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    // Builds with the no-argument @Inject constructor, then fills applicationGraph, the factory's
    // only dependency.
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }

}
