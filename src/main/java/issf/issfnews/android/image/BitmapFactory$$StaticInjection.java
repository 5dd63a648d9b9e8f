/*
 * Sets BitmapFactory's static device helper from the object graph: attach requests the binding,
 * and inject then writes its value into the static field that all BitmapFactory instances share.
 */
package issf.issfnews.android.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import issf.issfnews.android.utils.DeviceUtils;

/**
 * A {@code dagger.internal.StaticInjection} for BitmapFactory that obtains dependencies from a Linker.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {

  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
