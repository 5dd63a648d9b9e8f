/*
 * Dagger binding that builds a StorageSelectorFragment and fills its four injected fields. attach
 * must run first: it resolves one binding per dependency by key, and both get and injectMembers
 * read those bindings. getDependencies reports all four only as members-injection needs, since the
 * no-argument constructor needs nothing. get constructs the fragment with new and then runs
 * injectMembers on it.
 */
package issf.issfnews.android.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing methods used to inject dependencies
 * into an Activity, Fragment, etc.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get call yields a new
    // fragment; the second key is the members-injection key for the same class.
    super("issf.issfnews.android.library.settings.StorageSelectorFragment", "members/issf.issfnews.android.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name; the class passed
    // second is recorded as the one that required it.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("issf.issfnews.android.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("issf.issfnews.android.utils.PreferencesService", StorageSelectorFragment.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }
  @Override
  public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Fields are written directly, so they must stay package-visible in the fragment; each
    // assignment asks the dependency's binding for its instance.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
