/*
 * Supplies AuthenticationApi to Dagger: attach resolves the AuthenticationProvider binding and the
 * JsApiService members binding, and getDependencies lists them. get passes the provider to the
 * constructor and then lets injectMembers fill the superclass fields. Both get and injectMembers
 * depend on attach having stored the bindings first.
 */
package issf.issfnews.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.auth.AuthenticationProvider;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // The third argument, true, records the singleton scope declared on AuthenticationApi.
    super("issf.issfnews.android.jsapi.AuthenticationApi", "members/issf.issfnews.android.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("issf.issfnews.android.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/issf.issfnews.android.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    // get itself always constructs a fresh object, then fills its fields, in that order.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    // Only JsApiService's fields are injected, because AuthenticationApi receives its provider
    // through the constructor.
    supertype.injectMembers(object);
  }

}
