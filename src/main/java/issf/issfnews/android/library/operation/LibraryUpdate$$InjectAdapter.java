/*
 * Injects the dependencies of an existing LibraryUpdate instead of constructing one. attach asks
 * the linker for one binding per injected field plus a members binding for the Operation
 * superclass. getDependencies then reports those bindings, and injectMembers copies an instance
 * from each into the matching field. Every field here stays null until attach has run, so attach
 * must come before the other two methods.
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
 * A binding for {@code issf.issfnews.android.library.operation.LibraryUpdate}'s members.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate>
		implements MembersInjector<LibraryUpdate> {
	/**
	 * One binding per injected field of LibraryUpdate; each is filled by attach and read in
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
	 * Members binding for Operation, so the fields the superclass declares for injection are
	 * filled as well.
	 */
	private Binding<Operation> supertype;

	/** Creates a binding for {@code issf.issfnews.android.library.operation.LibraryUpdate}'s members. */
	public LibraryUpdate$$InjectAdapter() {
		// No provide key is passed, only the members key, so this binding fills fields of an
		// instance rather than creating one; the false argument marks it as not a singleton.
		super(null, "members/issf.issfnews.android.library.operation.LibraryUpdate", false,
				issf.issfnews.android.library.operation.LibraryUpdate.class);
	}

	/** Configures this injector with the given linker. */
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request is keyed by the dependency's fully qualified class name and names
		// LibraryUpdate as the class that needs it.
		_persistenceManager = (Binding<PersistenceManager>) linker
				.requestBinding("issf.issfnews.android.persistence.PersistenceManager",
						LibraryUpdate.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker
				.requestBinding("issf.issfnews.android.purchasing.PurchasingServiceFactory",
						LibraryUpdate.class);
		_entitlementService = (Binding<EntitlementService>) linker
				.requestBinding("issf.issfnews.android.entitlement.EntitlementService", 
						LibraryUpdate.class);
		_renditionUtils = (Binding<RenditionUtils>) linker
				.requestBinding("issf.issfnews.android.utils.RenditionUtils", LibraryUpdate.class);
		_distributionService = (Binding<DistributionService>) linker
				.requestBinding("issf.issfnews.android.distribution.DistributionService",
						LibraryUpdate.class);
		_folioFactory = (Binding<FolioFactory>) linker
				.requestBinding("issf.issfnews.android.model.FolioFactory", LibraryUpdate.class);
		_settingsService = (Binding<SettingsService>) linker
				.requestBinding("issf.issfnews.android.configuration.SettingsService",
						LibraryUpdate.class);
		// The members/ prefix requests Operation's field injector rather than a provider of
		// Operation; the two extra flags are passed only for this request.
		supertype = (Binding<Operation>) linker
				.requestBinding("members/issf.issfnews.android.library.operation.Operation",
						LibraryUpdate.class, false, true);
	}

	/** Returns the binding's member dependencies. */
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight bindings, the superclass one included, go into the members-injection set;
		// getBindings is left unchanged.
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_renditionUtils);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	/** Injects any {@code @Inject} annotated fields in the given instance. */
	public void injectMembers(issf.issfnews.android.library.operation.LibraryUpdate object) {
		// Each get() yields an instance from its binding. The superclass injector runs last, after
		// the subclass fields are set.
		object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._entitlementService = _entitlementService.get();
		object._renditionUtils = _renditionUtils.get();
		object._distributionService = _distributionService.get();
		object._folioFactory = _folioFactory.get();
		object._settingsService = _settingsService.get();
		supertype.injectMembers(object);
	}
}
