/*
 * Dagger binding for MediaUtils; get just invokes the no-argument constructor, which also obtains
 * the audio service through the field initializer, so no linking step runs.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code MediaUtils}.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("issf.issfnews.android.utils.MediaUtils", "members/issf.issfnews.android.utils.MediaUtils", true, MediaUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
