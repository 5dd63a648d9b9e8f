/*
 * Provides the singleton OperationFactory to the Dagger graph. attach resolves the ObjectGraph
 * binding. get builds the factory with its empty constructor, and then injectMembers copies the
 * resolved graph into its _applicationGraph field.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
  implements MembersInjector<OperationFactory>, Provider<OperationFactory>
{
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter()
  {
    super("issf.issfnews.android.library.operation.OperationFactory", "members/issf.issfnews.android.library.operation.OperationFactory", true, OperationFactory.class);
  }

  public void attach(Linker linker) {
    this._applicationGraph = ((Binding)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // The graph is a field, not a constructor argument. It is therefore reported as a
    // members-injection dependency and not as a get dependency.
    injectMembersBindings.add(this._applicationGraph);
  }

  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  public void injectMembers(OperationFactory object) {
    object._applicationGraph = ((ObjectGraph)this._applicationGraph.get());
  }
}
