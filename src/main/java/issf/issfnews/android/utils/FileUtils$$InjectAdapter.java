/*
 * Dagger binding that provides FileUtils; with no injected fields, get only calls the no-argument
 * constructor, so no attach or dependency step is needed.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code FileUtils}.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("issf.issfnews.android.utils.FileUtils", "members/issf.issfnews.android.utils.FileUtils", true, FileUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
