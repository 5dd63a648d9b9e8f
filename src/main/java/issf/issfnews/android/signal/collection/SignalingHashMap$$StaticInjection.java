/*
 * Fills the static signal factory that every SignalingHashMap constructor reads. attach looks up
 * the factory binding and must run before inject, which stores the provided factory in the class
 * field.
 */
package issf.issfnews.android.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import issf.issfnews.android.signal.SignalFactory;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("issf.issfnews.android.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override
  public void inject() {
    // This must happen before any map is built, because the constructor dereferences the field.
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
