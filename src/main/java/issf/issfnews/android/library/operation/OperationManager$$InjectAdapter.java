/*
 * Provides the singleton OperationManager. The BackgroundExecutor binding resolved in attach is
 * passed into its constructor. Since nothing is field-injected, no members injector is needed.
 */
package issf.issfnews.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
  implements Provider<OperationManager>
{
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter()
  {
    super("issf.issfnews.android.library.operation.OperationManager", "members/issf.issfnews.android.library.operation.OperationManager", true, OperationManager.class);
  }

  public void attach(Linker linker) {
    this.executor = ((Binding)linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", OperationManager.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // The executor is a constructor argument, so it is listed as a get dependency and must be
    // linked before get builds the manager.
    getBindings.add(this.executor);
  }

  public OperationManager get() {
    return new OperationManager((BackgroundExecutor)this.executor.get());
  }
}
