/*
 * Dagger binding for HttpUtils that supplies its HttpUrlConnectionFactory field. attach must run
 * before get, since get builds the object through the no-argument constructor and then
 * injectMembers reads the factory from the binding that attach stored.
 */
package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.net.HttpUrlConnectionFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code HttpUtils}.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  /**
   * Stays null until attach resolves it, so calling get earlier fails with a NullPointerException.
   */
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("issf.issfnews.android.utils.HttpUtils", "members/issf.issfnews.android.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalStateException if the bindings are invalid.
   */
  @Override public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("issf.issfnews.android.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered in the members set so the linker treats the factory as a field dependency.
    injectMembersBindings.add(_httpFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }
}
