/*
 * A Dagger binding that supplies HttpUrlConnectionFactory instances; it resolves nothing, because
 * the factory needs no dependencies.
 */
package issf.issfnews.android.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link Binding} providing {@code HttpUrlConnectionFactory} instances.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory>
    implements Provider<HttpUrlConnectionFactory> {
  
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Passes the provide key and the members-injection key; true marks the binding as a singleton.
    super("issf.issfnews.android.net.HttpUrlConnectionFactory",
      "members/issf.issfnews.android.net.HttpUrlConnectionFactory", true,
      HttpUrlConnectionFactory.class);
  }
  
  @Override public HttpUrlConnectionFactory get() {
    // The no-argument constructor is enough here, because the factory has no injected members.
    return new HttpUrlConnectionFactory();
  }

}
