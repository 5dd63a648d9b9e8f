/*
 * Tells the object graph how to build the singleton PdfManager. attach resolves the
 * BackgroundExecutor binding, getDependencies reports that binding as a constructor dependency,
 * and get builds the manager with the resolved executor.
 */
package issf.issfnews.android.pdf;

import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager>
    implements Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;
  
  public PdfManager$$InjectAdapter() {
    super("issf.issfnews.android.pdf.PdfManager",
      "members/issf.issfnews.android.pdf.PdfManager", true,
      PdfManager.class);
  }
  
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The binding is looked up by its key here, but its instance is read only in get, so attach
    // must run before get.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "issf.issfnews.android.utils.concurrent.BackgroundExecutor",
        PdfManager.class);
  }
  
  /**
   * BackgroundExecutor is a constructor argument, so it is listed under getBindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_backgroundExecutor);
  }
  
  @Override public PdfManager get() {
    // Each call builds a new manager; the singleton flag passed to the superclass lets the graph
    // keep and reuse one instance.
    PdfManager result = new PdfManager(_backgroundExecutor.get());
    return result;
  }
}
