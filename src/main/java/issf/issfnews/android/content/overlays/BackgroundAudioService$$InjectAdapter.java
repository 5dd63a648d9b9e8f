package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.MediaPlaybackManager;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BackgroundAudioService}'s members.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // Arguments are the provide key, the members key, false for not a singleton, and the class
    // that requires it.
    super("issf.issfnews.android.content.overlays.BackgroundAudioService", "members/issf.issfnews.android.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Requests the bindings for the injected fields from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must name the exact injected field types.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("issf.issfnews.android.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("issf.issfnews.android.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the given instance, satisfying its' dependencies.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    // The fields are package-private, so this adapter in the same package can assign them
    // directly.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
