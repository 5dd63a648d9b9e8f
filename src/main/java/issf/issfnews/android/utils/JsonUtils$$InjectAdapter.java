/*
 * Dagger binding for JsonUtils whose get simply calls the no-argument constructor; the class has
 * no injected fields, so there is no attach or member step.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code JsonUtils}.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("issf.issfnews.android.utils.JsonUtils", "members/issf.issfnews.android.utils.JsonUtils", true, JsonUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }
}
