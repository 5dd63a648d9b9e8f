/*
 * Members-only Dagger binding that fills the four injected fields of LoadPreview and then hands
 * the same object to the Operation members binding for the inherited fields. attach must run
 * first: it resolves each dependency by key through the Linker. getDependencies then reports those
 * bindings so the graph links them, and injectMembers reads from them.
 */
package issf.issfnews.android.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.library.model.LibraryModel;

import java.util.Set;

/** A {@code Binder} of {@code members/issf.issfnews.android.library.operation.LoadPreview}. */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The null provide key means this binding only injects members of an existing LoadPreview and
    // never constructs one, so it offers no get().
    super(null, "members/issf.issfnews.android.library.operation.LoadPreview", NOT_SINGLETON, LoadPreview.class);
  }

  @Override
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("issf.issfnews.android.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Chains to the Operation members binding so the superclass fields are injected through the
    // same graph.
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", LoadPreview.class, NOT_SINGLETON, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LoadPreview object) {
    // Replaces the ImageLoader that the LoadPreview constructor took from
    // ImageLoader.getInstance() with the bound instance.
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Fills the inherited operation manager, signal factory and executor, which
    // Operation.postConstruct dereferences.
    supertype.injectMembers(object);
  }

}
