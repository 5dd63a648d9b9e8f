/*
 * Injects four service fields into an existing FolioPurchase for Dagger. attach looks up a binding
 * for each service type and for the members of the Operation superclass. getDependencies reports
 * all five as members-injection dependencies. injectMembers copies each binding's value into the
 * matching field and then hands the object to the superclass binding. attach has to run first,
 * since every binding field starts null.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;

import java.util.Set;

public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The provide key is null, so this binding cannot construct FolioPurchase objects; callers
    // create the object and pass it to injectMembers.
    super(null, "members/issf.issfnews.android.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("issf.issfnews.android.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("issf.issfnews.android.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager", FolioPurchase.class);
    // Unlike the service lookups, this one passes false and true: the superclass binding is not
    // required to have injections and is looked up as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // The superclass members are injected after this class's own four fields.
    supertype.injectMembers(object);
  }

}
