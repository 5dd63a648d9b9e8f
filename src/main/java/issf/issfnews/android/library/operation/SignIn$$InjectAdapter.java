/*
 * Dagger members injector for SignIn. attach looks up bindings for AuthenticationProvider,
 * LibraryModel and Operation's members. injectMembers fills the two SignIn fields and then passes
 * the object to the Operation binding. The provide key given to the base constructor is null and
 * there is no get method, so this binding only injects fields into a SignIn built elsewhere
 * through its constructor.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

/**
 * A {@code javax.inject.Binder} for {@link SignIn}'s members.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.library.operation.SignIn", false, SignIn.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", SignIn.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", SignIn.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    // The LibraryModel set here is the value SignIn.postConstruct passes to setOwner.
    object._libraryModel = _libraryModel.get();
    supertype.injectMembers(object);
  }
}
