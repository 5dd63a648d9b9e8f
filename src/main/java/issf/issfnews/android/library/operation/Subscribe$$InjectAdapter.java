/*
 * Dagger members-injection binding that fills the injected fields of an already-built Subscribe.
 * attach asks the Linker for the EntitlementService and FolioFactory bindings and for Operation's
 * members binding. getDependencies reports all three as members-injection dependencies.
 * injectMembers sets Subscribe's two fields and then passes the object on so Operation's own
 * fields are filled. attach must run before injectMembers, because the three binding fields stay
 * null until then.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.model.FolioFactory;

import java.util.Set;

/**
 * A binding representing a members injection for members of type
 * "issf.issfnews.android.library.operation.Subscribe".
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;

  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields and is
    // never asked to construct a Subscribe.
    super(null, "members/issf.issfnews.android.library.operation.Subscribe", NOT_SINGLETON,
    		Subscribe.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "issf.issfnews.android.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding(
        "issf.issfnews.android.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/issf.issfnews.android.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Runs after Subscribe's own fields are set, so superclass injection completes the object
    // before it is used.
    supertype.injectMembers(object);
  }

}
