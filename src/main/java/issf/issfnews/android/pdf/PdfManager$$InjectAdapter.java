package issf.issfnews.android.pdf;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager>
    implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;
  
  public PdfManager$$InjectAdapter() {
    super("issf.issfnews.android.pdf.PdfManager",
      "members/issf.issfnews.android.pdf.PdfManager", true,
      PdfManager.class);
  }
  
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "issf.issfnews.android.utils.concurrent.BackgroundExecutor",
        PdfManager.class);
  }
  
  /**
   * BackgroundExecutor is a field dependency, not a constructor argument, so it is listed under
   * injectMembersBindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }
  
  @Override public PdfManager get() {
    // Fields are injected only after the constructor and all field initializers of PdfManager have
    // run.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }
  
  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
