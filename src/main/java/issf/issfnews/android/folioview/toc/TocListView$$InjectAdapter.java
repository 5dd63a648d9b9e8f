/*
 * Injects TocListView's three fields. attach resolves bindings for FolioViewModel,
 * NavigationController and FolioViewUtils by class name. getDependencies adds all three to the
 * members-injection set, and injectMembers assigns each instance. TocListView reads _viewModel in
 * its constructor right after injection, so attach must have run before then.
 */
package issf.issfnews.android.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.model.FolioViewModel;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of {@link TocListView}
 *
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.folioview.toc.TocListView", NOT_SINGLETON, TocListView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, matching the declared type of the
    // field that receives it.
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("issf.issfnews.android.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    // Each assignment is independent, and each reads from the binding stored by attach; a binding
    // that attach never set would throw NullPointerException here.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
