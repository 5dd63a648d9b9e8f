/*
 * Builds NativeLibraryFragment instances and fills their fields for a Dagger object graph, using
 * bindings keyed by class name. The constructor registers the type under a plain key and a
 * "members/" key, with false for the singleton flag. attach must run first: it asks the linker for
 * one binding per injected field and stores it. getDependencies then reports those sixteen
 * bindings as members-injection dependencies. get constructs a fragment through its no-argument
 * constructor and then calls injectMembers, which copies each binding's value into the matching
 * package-visible field of the fragment.
 */
package issf.issfnews.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerServiceUtils;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.PreviewCachingStrategyFactory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.model.LibraryViewModel;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.utils.AlertUtils;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/** Adapter used for injecting, only public for the sake of reflection and cannot be used by users*/
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements Provider<NativeLibraryFragment>, MembersInjector<NativeLibraryFragment> {
  /**
   * Holds the binding for each injected field of the fragment. Each stays null until attach runs,
   * and injectMembers dereferences every one of them, so calling injectMembers or get before
   * attach throws a NullPointerException.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The plain key identifies the type for get, and the "members/" key identifies it for
   * injectMembers. The false argument marks the binding as not a singleton, and the last argument
   * records the class that needs the binding.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("issf.issfnews.android.NativeLibraryFragment", "members/issf.issfnews.android.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Looks up each dependency by its fully qualified class name, passing
   * NativeLibraryFragment.class as the requester. The double cast through Binding<?> turns the
   * untyped binding the linker returns into the field's type, and the unchecked suppression covers
   * that conversion.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) (Binding<?>) linker.requestBinding("issf.issfnews.android.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) (Binding<?>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) (Binding<?>) linker.requestBinding("issf.issfnews.android.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) (Binding<?>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) (Binding<?>) linker.requestBinding("issf.issfnews.android.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) (Binding<?>) linker.requestBinding("issf.issfnews.android.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) (Binding<?>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) (Binding<?>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) (Binding<?>) linker.requestBinding("issf.issfnews.android.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) (Binding<?>) linker.requestBinding("issf.issfnews.android.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Adds all sixteen bindings to the members set and none to the get set, because the fragment
   * takes no constructor arguments and receives every dependency through fields. The linker uses
   * these sets to find what must be linked before this adapter can inject.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Creates the fragment with new and then fills its fields, so callers of get receive an injected
   * instance. The fragment's own constructor already runs an injection through the application
   * graph before this step.
   */
  @Override
  public NativeLibraryFragment get() {
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the fields in the same order they are requested in attach. Each get call returns
   * whatever its binding provides, so whether instances are shared or fresh depends on how each
   * type is scoped in the graph.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
