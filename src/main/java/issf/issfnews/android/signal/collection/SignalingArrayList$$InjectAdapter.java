/*
 * Dagger provider for SignalingArrayList that builds each list with the no-argument constructor
 * and asks the linker for no other bindings.
 */
package issf.issfnews.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    // The false flag leaves the binding unscoped, so each get call returns a new list.
    super("issf.issfnews.android.signal.collection.SignalingArrayList<E>", "members/issf.issfnews.android.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
