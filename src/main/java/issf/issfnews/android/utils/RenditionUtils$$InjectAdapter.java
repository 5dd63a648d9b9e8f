package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<RenditionUtils>} which also implements {@code Provider}, which handles 
 * field-injection of objects of type RenditionUtils .
 * <p>
 * This {@code Binding} supports circular references between objects being injected.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  /** Creates a new binding to {@code RenditionUtils}. */
  public RenditionUtils$$InjectAdapter() {
    // Registered under both the provider key and the members key; the true flag makes it a
    // singleton binding, in line with @Singleton.
    super("issf.issfnews.android.utils.RenditionUtils", "members/issf.issfnews.android.utils.RenditionUtils", true, RenditionUtils.class);
  }

  /**
   * Links the dependent bindings to provide objects of their type.
   * <p>
   * <b>Important:</b> Do not attach bindings lazily in this method. The attach method of the object graph is not
   * synchronized, so blocking this thread may deadlock the object graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the bindings registered for those types;
    // RenditionUtils.class is recorded as the type requesting them.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("issf.issfnews.android.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  /**
   * Adds the dependent bindings to the list of bindings and dependencies that this is linked to.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as member-injection dependencies because these fields are set after construction, not
    // passed to the constructor.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  /**
   * Returns an instance of type E, which has been fully injected.
   */
  @Override
  public RenditionUtils get() {
    // The no-arg constructor leaves the three @Inject fields null until injectMembers fills them.
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects all fields and methods of injectMembers on members.
   */
  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
