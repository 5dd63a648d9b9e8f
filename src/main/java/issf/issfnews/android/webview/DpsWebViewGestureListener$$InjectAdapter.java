/*
 * Dagger member injector for DpsWebViewGestureListener. It needs a TrackerService binding and the
 * members binding of OnGestureListener.SimpleOnGestureListener, and both are resolved in attach.
 * injectMembers sets the tracker field and then lets the supertype binding fill in the
 * superclass's injected members. The class cannot be created through this binding.
 */
package issf.issfnews.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.folioview.gesture.OnGestureListener;

import java.util.Set;

/**
 * A binding for {@link issf.issfnews.android.webview.DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // The provide key is null because the listener needs a DpsAbstractWebView argument. For that
    // reason only member injection is offered here, and no Provider.
    super(null, "members/issf.issfnews.android.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
	_trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", DpsWebViewGestureListener.class);
	supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/issf.issfnews.android.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_trackerService);
      injectMembersBindings.add(supertype);
    }

  @Override public void injectMembers(DpsWebViewGestureListener object) {
	object._trackerService = _trackerService.get();
	// The superclass's members are injected after this class's own field, using the same object.
	supertype.injectMembers(object);
  }
}
