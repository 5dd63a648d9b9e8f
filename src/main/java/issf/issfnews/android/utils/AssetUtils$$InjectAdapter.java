/*
 * Dagger provider that builds the singleton AssetUtils by passing the Context binding's value to
 * its constructor. attach must resolve that binding before get is called, and getDependencies
 * lists it as a constructor dependency.
 */
package issf.issfnews.android.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("issf.issfnews.android.utils.AssetUtils", "members/issf.issfnews.android.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
