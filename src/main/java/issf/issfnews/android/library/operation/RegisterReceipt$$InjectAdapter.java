/*
 * Only injects an existing RegisterReceipt and never constructs one; the null provide key and
 * non-singleton flag mark it members-only. attach resolves the entitlement service and Operation's
 * members binding. injectMembers sets the service field first, then lets the Operation binding
 * fill the inherited fields.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.entitlement.EntitlementService;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt>
  implements MembersInjector<RegisterReceipt>
{
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter()
  {
    super(null, "members/issf.issfnews.android.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  public void attach(Linker linker) {
    this._entitlementService = ((Binding)linker.requestBinding("issf.issfnews.android.entitlement.EntitlementService", RegisterReceipt.class));
    this.supertype = ((Binding)linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", RegisterReceipt.class, false, true));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._entitlementService);
    injectMembersBindings.add(this.supertype);
  }

  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = ((EntitlementService)this._entitlementService.get());
    this.supertype.injectMembers(object);
  }
}
