/*
 * Dagger binding that builds the singleton MediaPlaybackManager and fills its fields. attach looks
 * up the two dependency bindings through the linker, and getDependencies reports them for graph
 * checks. get creates the instance and passes it to injectMembers. attach must run before get or
 * injectMembers, because both read the bindings it stores.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.MediaUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code MediaPlaybackManager}.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleServiceBinding;
  private Binding<MediaUtils> _mediaUtilsBinding;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's Singleton annotation,
    // and the members key lets members-only injection requests find this adapter.
    super("issf.issfnews.android.content.MediaPlaybackManager", "members/issf.issfnews.android.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("issf.issfnews.android.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtilsBinding = (Binding<MediaUtils>) linker.requestBinding("issf.issfnews.android.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Collects the bindings this adapter depends on.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are injected into fields and the constructor takes no arguments, so
    // nothing is added to getBindings.
    injectMembersBindings.add(_activityLifecycleServiceBinding);
    injectMembersBindings.add(_mediaUtilsBinding);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleServiceBinding.get();
    object._mediaUtils = _mediaUtilsBinding.get();
  }

}
