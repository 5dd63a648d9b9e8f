/*
 * Fills the static BitmapPool field of MuPdfLibrary from the object graph. attach looks up the
 * binding, and inject must run after attach to read the instance from it.
 */
package issf.issfnews.android.pdf;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import issf.issfnews.android.image.BitmapPool;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  
  @Override public void attach(Linker linker) {
      _bitmapPool = (Binding<BitmapPool>)linker.requestBinding(
          "issf.issfnews.android.image.BitmapPool", MuPdfLibrary.class);
  }
  
  @Override public void inject() {
      // Assigns a static field, so the pool applies to every MuPdfLibrary instance.
      MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
