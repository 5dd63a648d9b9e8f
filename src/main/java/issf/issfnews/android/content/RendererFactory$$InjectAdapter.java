/*
 * Dagger binding that builds the single RendererFactory. attach() asks the Linker for bindings to
 * the executor and five field dependencies, and it must run before get() or injectMembers(), since
 * those read the bindings and would fail while they are still null. get() passes the executor to
 * the constructor, then calls injectMembers() to fill the remaining fields.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;

  public RendererFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key, true to mark the binding as a singleton
    // (matching @Singleton on RendererFactory), and the class that needs it.
    super("issf.issfnews.android.content.RendererFactory", "members/issf.issfnews.android.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and each cast is unchecked, which
    // is why the warning is suppressed.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("issf.issfnews.android.pdf.PdfManager", RendererFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", RendererFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("issf.issfnews.android.image.BitmapFactory", RendererFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", RendererFactory.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("issf.issfnews.android.utils.FileUtils", RendererFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes in getBindings because the constructor needs it; the other five go in
    // injectMembersBindings because they are set on fields.
    getBindings.add(executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public RendererFactory get() {
    RendererFactory result = new RendererFactory(executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // These assignments write the package-private @Inject fields directly, so this adapter has to
    // stay in RendererFactory's package.
    object._pdfManager = _pdfManager.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
