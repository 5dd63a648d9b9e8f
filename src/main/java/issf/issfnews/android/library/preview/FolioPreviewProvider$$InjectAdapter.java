/*
 * Dagger binding that creates FolioPreviewProvider through its constructor. attach resolves the
 * three dependency bindings, which stay null until then, so attach must run before get. The true
 * flag passed to super matches the class's @Singleton annotation.
 */
package issf.issfnews.android.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  /**
   * Each of these three fields holds the binding for one constructor argument, filled in by
   * attach.
   */
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    super("issf.issfnews.android.library.preview.FolioPreviewProvider", "members/issf.issfnews.android.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("issf.issfnews.android.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  /**
   * Return the bindings that this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into getBindings and none go into injectMembersBindings, because the
    // provider receives everything through its constructor and has no injected fields.
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public FolioPreviewProvider get() {
    // The arguments must follow the constructor's parameter order: dependency factory, signal
    // factory, executor. Each get() resolves that dependency at this moment.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
