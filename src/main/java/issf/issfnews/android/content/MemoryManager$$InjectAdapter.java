/*
 * Dagger binding for the singleton MemoryManager, which uses both constructor and field injection.
 * The SignalFactory goes to the constructor, while DeviceUtils and ThreadUtils are assigned to
 * fields afterwards. attach must run before get, because get and injectMembers read the bindings
 * attach stores.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<DeviceUtils> _deviceUtilsBinding;
  private Binding<ThreadUtils> _threadUtilsBinding;
  private Binding<SignalFactory> _signalFactoryBinding;

  public MemoryManager$$InjectAdapter() {
    super("issf.issfnews.android.content.MemoryManager", "members/issf.issfnews.android.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", MemoryManager.class);
    _deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", MemoryManager.class);
    _threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /**
   * Collects the bindings this adapter depends on.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The SignalFactory is needed to create the instance, so it is listed as a get dependency; the
    // field bindings are needed only for member injection.
    getBindings.add(_signalFactoryBinding);
    injectMembersBindings.add(_deviceUtilsBinding);
    injectMembersBindings.add(_threadUtilsBinding);
  }

  @Override public MemoryManager get() {
    MemoryManager result = new MemoryManager(_signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    // These assignments come after construction, but the MemoryManager constructor already reads
    // _deviceUtils, so it depends on its own injection through the application graph.
    object._deviceUtils = _deviceUtilsBinding.get();
    object._threadUtils = _threadUtilsBinding.get();
  }

}
