/*
 * Lets Dagger build the singleton AuthenticationHandlerFactory: attach looks up the LibraryModel
 * binding, getDependencies reports it as linked, and get constructs the factory and fills its one
 * injected field through injectMembers.
 */
package issf.issfnews.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements Provider<AuthenticationHandlerFactory>, MembersInjector<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true flag makes the binding a singleton, which matches @Singleton on the factory.
    super("issf.issfnews.android.auth.AuthenticationHandlerFactory", "members/issf.issfnews.android.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // The model is requested by its fully qualified type name, with the factory named as the
    // requester.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> linkedBindings) {
    linkedBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    // Writes the package-private @Inject field directly; attach must have run, or the binding is
    // still null.
    object._libraryModel = _libraryModel.get();
  }
}
