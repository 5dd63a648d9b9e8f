/*
 * Lets Dagger create and fill in a SignOut. attach looks up one binding for each injected field,
 * plus a members binding for Operation, and getDependencies reports these bindings to the graph.
 * get builds a SignOut and passes it to injectMembers, which copies each binding's value into the
 * matching field and then lets the Operation binding fill the inherited members. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SignOut>} implementation which satisfies Dagger's required
 * reflective API.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Uses a "members/" key, so this binding only injects Operation's fields into an existing
   * SignOut and never constructs an Operation of its own.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // In order, the arguments are the key that provides a SignOut, the key that only injects its
    // members, false so each get returns a new instance, and the class that requires the binding.
    super("issf.issfnews.android.library.operation.SignOut", "members/issf.issfnews.android.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("issf.issfnews.android.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", SignOut.class);
    // The two extra flags relax the lookup for this members-only binding of the superclass, unlike
    // the plain lookups above, which use the default rules.
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * Used internally gather all dependencies of the given set of
   * bindings/providers.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because
    // construction uses the no-argument constructor and each dependency arrives through a field.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<SignOut>}.
   */
  @Override 
  public SignOut get() {
    // The constructor is protected, and this class can call it only because it sits in the same
    // package.
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<SignOut>}.
   */
  @Override 
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Superclass members are injected after SignOut's own fields, so by the time this returns the
    // whole object, Operation's state included, has been filled in.
    supertype.injectMembers(object);
  }

}
