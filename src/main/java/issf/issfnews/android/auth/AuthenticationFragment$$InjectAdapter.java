/*
 * Lets Dagger build and fill an AuthenticationFragment. attach looks up one binding per injected
 * field, getDependencies reports them to the linker, and injectMembers copies each binding's value
 * into the fragment. The fragment's onAttach injects itself through the application graph, which
 * reaches injectMembers, so attach must have run on the linker before any fragment is injected.
 * get builds a fresh fragment and fills it in one step.
 */
package issf.issfnews.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("UnusedDeclaration")
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements Provider<AuthenticationFragment>, MembersInjector<AuthenticationFragment> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // The false flag means the binding is not a singleton, so each get() builds a new fragment
    // instead of reusing one.
    super("issf.issfnews.android.auth.AuthenticationFragment", "members/issf.issfnews.android.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is requested by its key, the fully qualified type name, with
    // AuthenticationFragment named as the requester; the casts narrow the returned binding to the
    // field's type.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("issf.issfnews.android.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> linkedBindings) {
    // All six bindings are reported as linked dependencies, and injectionBindings is left
    // untouched, because the fragment takes every dependency through fields and none through its
    // constructor.
    linkedBindings.add(_libraryModel);
    linkedBindings.add(_authenticationHandlerFactory);
    linkedBindings.add(_authProgressDialogFactory);
    linkedBindings.add(_networkUtils);
    linkedBindings.add(_settingsService);
    linkedBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    // The fields are filled right after construction, so a caller of get receives a fragment that
    // is ready to use.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    // Assigns straight to the fragment's package-private @Inject fields, which works only because
    // this adapter sits in the same package; a field that is renamed or made private has to change
    // here too.
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
