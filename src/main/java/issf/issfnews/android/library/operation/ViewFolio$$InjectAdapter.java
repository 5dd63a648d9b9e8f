/*
 * Dagger members-injection binding for ViewFolio. attach looks up the FolioOpenController binding
 * and Operation's members binding, and getDependencies reports both. injectMembers sets
 * _folioOpenController and then passes the object to the Operation binding so superclass fields
 * are filled. attach must come first, or both binding fields are null.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.FolioOpenController;

import java.util.Set;

/**
 * A binding representing a members injection for members of type
 * "issf.issfnews.android.library.operation.ViewFolio".
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;

  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/issf.issfnews.android.library.operation.ViewFolio", NOT_SINGLETON,
    		ViewFolio.class);
  }

  @Override public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding(
        "issf.issfnews.android.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/issf.issfnews.android.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(ViewFolio object) {
    // The controller comes from its own binding on each call, with no caching here.
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
