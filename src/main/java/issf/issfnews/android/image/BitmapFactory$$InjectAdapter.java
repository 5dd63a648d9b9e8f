/*
 * Wires BitmapFactory into a Dagger 1 object graph. attach asks the Linker for one binding per
 * injected instance field, and getDependencies reports those bindings as members-injection
 * dependencies. get and injectMembers then copy each binding's value into the matching field.
 * attach must run before get or injectMembers, because the binding fields stay null until then.
 */
package issf.issfnews.android.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.FileUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<BitmapFactory>} implementation which satisfies
 * Dagger's infrastructure requirements to inject members on BitmapFactory
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  /**
   * One binding per injected instance field of BitmapFactory; the static device helper is set by
   * the static injection class instead.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first key provides the type, the second injects its members, and true marks the binding
    // as a singleton, matching the class's Singleton annotation.
    super("issf.issfnews.android.image.BitmapFactory", "members/issf.issfnews.android.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("issf.issfnews.android.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("issf.issfnews.android.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>)linker.requestBinding("issf.issfnews.android.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>)linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("issf.issfnews.android.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Used internally to provide dependencies and members instances
   * for the injectMembers invocation.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the constructor takes no arguments, so all six bindings are
    // needed only for member injection.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Constructs through the no-argument constructor and then fills the fields, so callers get a
   * fully injected instance.
   */
  @Override public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Overwrites any values already in these fields with what the bindings currently provide.
   */
  @Override public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
