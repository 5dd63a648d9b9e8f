/*
 * Dagger members-injection adapter for VideoOverlayView. attach() asks the Linker for one binding
 * per injected dependency, and getDependencies() reports those bindings as members-injection
 * dependencies. injectMembers() copies each binding's current value into the matching
 * package-private field of the view. attach() must run before the other two methods, because until
 * then every binding field is null.
 */
package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * A binding to inject the dependencies of {@link issf.issfnews.android.content.overlays.VideoOverlayView}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // Registers only a members key and no provide key, as a non-singleton, with VideoOverlayView
    // as the requiring class.
    super(null, "members/issf.issfnews.android.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name; the cast is unchecked
    // because the Linker hands back a wildcard-typed binding.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("issf.issfnews.android.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("issf.issfnews.android.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  /**
   * Adds the bindings needed for member injection to the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, since this
    // adapter never constructs instances itself.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // Assigns the view's fields directly, so this adapter has to stay in the same package as
    // VideoOverlayView and the fields must not become private.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
