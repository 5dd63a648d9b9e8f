/*
 * Dagger binding that creates FolioDescriptorUtils objects and injects their LibraryModel field.
 * Linking calls attach to resolve the LibraryModel binding; get then builds an instance with the
 * no-argument constructor and passes it to injectMembers, which assigns the value that binding
 * supplies.
 */
package issf.issfnews.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code FolioDescriptorUtils}.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    // The key strings name the class for provision and for members injection; the true flag marks
    // the binding singleton, matching the class annotation.
    super("issf.issfnews.android.utils.FolioDescriptorUtils", "members/issf.issfnews.android.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalStateException if the bindings are invalid.
   */
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency because it fills a field.
    injectMembersBindings.add(_libraryModel);
  }

  /**
   * {@inheritDoc}
   */
  @Override public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(FolioDescriptorUtils object) {
    // Reads the binding each time an object is injected.
    object._libraryModel = _libraryModel.get();
  }
}
