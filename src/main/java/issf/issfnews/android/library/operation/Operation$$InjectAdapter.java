/*
 * Dagger binding for Operation that can both construct a new instance and inject an existing one.
 * attach resolves the operation manager, signal factory and executor bindings, and getDependencies
 * lists them as member-injection dependencies. get() builds an instance through the public
 * no-argument constructor and fills all three fields via injectMembers.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/** A {@code Binder} of {@code members/issf.issfnews.android.library.operation.Operation}. */
public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Registered under both a provide key and a members key, unlike the LoadPreview binding, which
    // has no provide key.
    super("issf.issfnews.android.library.operation.Operation<T>", "members/issf.issfnews.android.library.operation.Operation", NOT_SINGLETON, Operation.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("issf.issfnews.android.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public Operation get() {
    // The no-argument constructor leaves isStateChanging false, and get() does not call
    // postConstruct.
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
