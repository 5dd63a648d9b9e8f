/*
 * Dagger binding for SettingsFragment. attach looks up the three injected services by key,
 * getDependencies reports them as members-injection dependencies, and get constructs a fragment
 * and fills its fields from those bindings. attach must run before get or injectMembers, because
 * the binding fields stay null until then. Each get builds a new fragment, since the binding is
 * NOT_SINGLETON.
 */
package issf.issfnews.android.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.StorageUtils;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements Provider<SettingsFragment>, MembersInjector<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The plain key serves provisioning, while the "members/" key serves field injection on an
    // existing instance.
    super("issf.issfnews.android.library.settings.SettingsFragment", "members/issf.issfnews.android.library.settings.SettingsFragment", NOT_SINGLETON, SettingsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("issf.issfnews.android.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", SettingsFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    // Assigns the fragment's package-private fields directly, which works because this class
    // shares the fragment's package.
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
