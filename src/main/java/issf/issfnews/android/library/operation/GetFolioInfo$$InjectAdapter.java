/*
 * Dagger binding that fills the seven injected service fields of GetFolioInfo and then delegates
 * to the Operation superclass injector. The Linker calls attach first, resolving each dependency
 * by its fully qualified key into the Binding fields. getDependencies then reports those bindings
 * for graph validation. injectMembers copies one instance from each binding onto the target and
 * must run only after attach, since before it every Binding field is still null.
 */
package issf.issfnews.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.utils.RenditionUtils;

import java.util.Set;

/**
 * {@link Binding} for injection of the {@link GetFolioInfo} class.
 */
public final class GetFolioInfo$$InjectAdapter
extends Binding<GetFolioInfo>
implements MembersInjector<GetFolioInfo> {

	/**
	 * One binding per injected field of GetFolioInfo, each filled in attach and read in
	 * injectMembers.
	 */
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<RenditionUtils> _renditionUtils;
	private Binding<DistributionService> _distributionService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<SettingsService> _settingsService;
	/**
	 * Members injector for the Operation superclass, so fields declared there are injected too.
	 */
	private Binding<Operation> supertype;

	public GetFolioInfo$$InjectAdapter() {
		// No provide key is passed, only the "members/" key, so this binding injects fields of an
		// existing object rather than constructing one; false marks it non-singleton.
		super(null,
              "members/issf.issfnews.android.library.operation.GetFolioInfo",
              false,
              GetFolioInfo.class);
	}

	@Override
	public void attach(Linker linker) {
		// Keys are plain class names, matching how the providers are registered; passing
		// GetFolioInfo.class as the requester names it in linking errors.
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("issf.issfnews.android.persistence.PersistenceManager",
                                                                                  GetFolioInfo.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("issf.issfnews.android.purchasing.PurchasingServiceFactory",
                                                                                             GetFolioInfo.class);
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("issf.issfnews.android.entitlement.EntitlementService",
                                                                                  GetFolioInfo.class);
		_renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("issf.issfnews.android.utils.RenditionUtils",
                                                                          GetFolioInfo.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("issf.issfnews.android.distribution.DistributionService",
                                                                                    GetFolioInfo.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding("issf.issfnews.android.model.FolioFactory",
                                                                      GetFolioInfo.class);
		_settingsService = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService",
                                                                           GetFolioInfo.class);
		// The "members/" prefix requests Operation's field injector rather than an Operation
		// instance, which is why it is handled apart from the service keys above.
		supertype = (Binding<Operation>) linker.requestBinding("members/issf.issfnews.android.library.operation.Operation",
                                                               GetFolioInfo.class,
                                                               false,
                                                               true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
		// All bindings go into the members-injection set and none into the get set, because this
		// adapter never provides a GetFolioInfo instance.
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_renditionUtils);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(GetFolioInfo object) {
		// Each get() asks the linked binding for an instance, so what scope each service has is
		// decided by its own provider.
		object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._entitlementService = _entitlementService.get();
		object._renditionUtils = _renditionUtils.get();
		object._distributionService = _distributionService.get();
		object._folioFactory = _folioFactory.get();
		object._settingsService = _settingsService.get();
		// The superclass runs last, after this class's own fields have been assigned.
		supertype.injectMembers(object);
	}

}
