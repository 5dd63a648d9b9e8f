/*
 * Dagger members-injection binding for CrossfadeView. attach looks up the ThreadUtils binding
 * through the linker by its key, getDependencies reports it as a members dependency, and
 * injectMembers copies its current instance into the view's _threadUtils field. attach must run
 * before injectMembers, because the binding field stays null until then.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
    implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
