/*
 * Dagger members injector that fills AssetView's four injected fields. attach looks up each
 * binding by its key from the linker. getDependencies reports those bindings so the graph can link
 * and check them. injectMembers copies each binding's instance into the target view, so attach
 * must run first; until then the binding fields are null.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * Dagger members injector for AssetView.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView>
{
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter()
  {
    // Null provide key with a "members/" key makes this a members-only binding; false marks it as
    // not a singleton.
    super(null, "members/issf.issfnews.android.content.AssetView", false, AssetView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("issf.issfnews.android.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("issf.issfnews.android.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", AssetView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> allBindings)
  {
    // The field bindings go only into allBindings.
    allBindings.add(_threadUtils);
    allBindings.add(_memoryManager);
    allBindings.add(_bitmapUtils);
    allBindings.add(_folioViewModel);
  }

  @Override
  public void injectMembers(AssetView object)
  {
    // AssetView's constructor calls this first, because it then reads _folioViewModel and
    // _bitmapUtils to compute its memory estimate.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
