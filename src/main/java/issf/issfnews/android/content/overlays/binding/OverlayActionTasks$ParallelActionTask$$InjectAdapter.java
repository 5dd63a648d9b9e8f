/*
 * Supplies the one injected field of OverlayActionTasks.ParallelActionTask, the background
 * executor, from the Dagger graph. attach resolves the binding by type key, getDependencies
 * reports it for linking, and injectMembers assigns it, in that order.
 */
package issf.issfnews.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

/**
 * Injects the members of {@code OverlayActionTasks.ParallelActionTask}.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The null provide key means this binding only fills fields on an existing task; it never
    // constructs one.
    super(null, "members/issf.issfnews.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // The task submits every child runnable to this executor, so injection must happen before its
    // run method is called.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
