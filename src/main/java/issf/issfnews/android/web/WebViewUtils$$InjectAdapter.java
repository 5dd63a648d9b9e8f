/*
 * Dagger binding for WebViewUtils that builds instances through its no-argument constructor. It
 * passes true as the singleton flag, matching the class's @Singleton annotation.
 */
package issf.issfnews.android.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link issf.issfnews.android.web.WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("issf.issfnews.android.web.WebViewUtils", "members/issf.issfnews.android.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override public WebViewUtils get() {
    return new WebViewUtils();
  }
}
