/*
 * Lets Dagger supply AuthProgressDialogFactory: get just calls the no-argument constructor,
 * because the class has no injected fields to fill.
 */
package issf.issfnews.android.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // the class.
    super("issf.issfnews.android.auth.AuthProgressDialogFactory", "members/issf.issfnews.android.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }
}
