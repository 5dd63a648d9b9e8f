package issf.issfnews.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerServiceUtils;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.utils.PreferencesService;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link HtmlLibraryFragment} instances and injects their members.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements Provider<HtmlLibraryFragment>, MembersInjector<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects fields only. The false flag
    // means each get() builds a new instance.
    super("issf.issfnews.android.HtmlLibraryFragment", "members/issf.issfnews.android.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Requests the bindings for the injected fields from the linker.
   *
   * @param linker used to find all other referenced bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match a binding the modules provide, or the
    // graph cannot link. attach must run before get() or injectMembers, since these fields stay
    // null until then.
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("issf.issfnews.android.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>)linker.requestBinding("issf.issfnews.android.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Adds this binding's direct dependencies to the specified collection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go to the members-injection set because the constructor takes no injected
    // arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public HtmlLibraryFragment get() {
    // The constructor already injects through the application graph, so injectMembers assigns the
    // same fields a second time from this adapter's bindings.
    HtmlLibraryFragment htmlLibraryFragment = new HtmlLibraryFragment();
    injectMembers(htmlLibraryFragment);
    return htmlLibraryFragment;
  }

  /**
   * Injects the dependencies of the given instance.
   */
  @Override
  public void injectMembers(HtmlLibraryFragment htmlLibraryFragment) {
    htmlLibraryFragment._preferencesService = _preferencesService.get();
    htmlLibraryFragment._settingsService = _settingsService.get();
    htmlLibraryFragment._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
