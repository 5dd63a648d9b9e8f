/*
 * Wires FullscreenVideoActivity into the Dagger object graph. attach looks up bindings for the two
 * injected fields and for the DpsActivity members, and getDependencies reports all three as
 * member-injection dependencies. injectMembers fills the fields and then hands off to the
 * superclass injector. get builds an instance with the no-argument constructor and injects it, so
 * attach must have run before get or injectMembers is used.
 */
package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.DpsActivity;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <b>Dagger</b> injection's helper for {@link FullscreenVideoActivity} class.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {

  private Binding<FolioViewModel> _folioViewModel;

  private Binding<DeviceUtils> _deviceUtils;

  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key, and false
    // marks the binding as not a singleton.
    super("issf.issfnews.android.content.overlays.FullscreenVideoActivity", "members/issf.issfnews.android.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", FullscreenVideoActivity.class);
    // Because of the members key, this binding fills DpsActivity fields on an existing object
    // rather than constructing a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/issf.issfnews.android.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // The subclass fields are set first and the inherited ones after, through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}
