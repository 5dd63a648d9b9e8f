/*
 * Dagger provider for SignalingHashMap that builds each map with the no-argument constructor and
 * asks the linker for no other bindings.
 */
package issf.issfnews.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    // The false flag leaves the binding unscoped, so each get call returns a new map.
    super("issf.issfnews.android.signal.collection.SignalingHashMap<K, V>", "members/issf.issfnews.android.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
