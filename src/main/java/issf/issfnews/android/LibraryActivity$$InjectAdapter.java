/*
 * Dagger binding for LibraryActivity. attach looks up one binding per injected field plus the
 * members binding of PurchasingActivity, and getDependencies reports all of them. injectMembers
 * copies each binding's instance into the matching field and then hands the same object to the
 * supertype binding. get builds an activity with the no-argument constructor and runs
 * injectMembers on it. attach must run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package issf.issfnews.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthProgressDialogFactory;
import issf.issfnews.android.auth.AuthenticationHandlerFactory;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.purchasing.PurchasingActivity;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link LibraryActivity} instances and injects their members.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members-only binding for PurchasingActivity, used to inject the fields declared in the
   * superclass.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The first key is used for provision and the members/ key for field injection; false marks
    // the binding as not a singleton.
    super("issf.issfnews.android.LibraryActivity", "members/issf.issfnews.android.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Requests the bindings for the injected fields and the supertype's members from the linker.
   *
   * @param linker used to find all other referenced bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // LibraryActivity as the class that requires it.
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("issf.issfnews.android.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("issf.issfnews.android.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>)linker.requestBinding("issf.issfnews.android.utils.AssetUtils", LibraryActivity.class);
    // The members/ key asks only for field injection of the superclass, not for constructing one.
    supertype = (Binding<PurchasingActivity>)linker.requestBinding("members/issf.issfnews.android.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Adds this binding's direct dependencies to the specified collection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // The supertype binding is listed too, so the graph also checks that PurchasingActivity's
    // members can be injected.
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public LibraryActivity get() {
    LibraryActivity libraryActivity = new LibraryActivity();
    // The LibraryActivity constructor already injects itself through the application graph, so an
    // instance made by get has its fields assigned a second time here.
    injectMembers(libraryActivity);
    return libraryActivity;
  }

  /**
   * Injects the dependencies of the given instance.
   */
  @Override
  public void injectMembers(LibraryActivity libraryActivity) {
    libraryActivity._deviceUtils = _deviceUtils.get();
    libraryActivity._libraryModel = _libraryModel.get();
    libraryActivity._externalIntentHandler = _externalIntentHandler.get();
    libraryActivity._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    libraryActivity._authProgressDialogFactory = _authProgressDialogFactory.get();
    libraryActivity._networkUtils = _networkUtils.get();
    libraryActivity._settingsService = _settingsService.get();
    libraryActivity._assetUtils = _assetUtils.get();
    // Superclass fields are set last, after the eight LibraryActivity fields have been filled from
    // their bindings.
    supertype.injectMembers(libraryActivity);
  }
}
