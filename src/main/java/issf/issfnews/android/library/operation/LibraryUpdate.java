/*
 * Synchronizes the local library model with the distribution server's folio list, the purchasing
 * store and the entitlement service. doWork runs a fixed sequence: fetch folios using the model's
 * last-modified date, reconcile them with local folios, validate receipts and subscriptions, copy
 * entitlements onto pending descriptors, fill prices from store products, then apply the leftovers
 * and persist the model if anything changed. The helpers share two fields: a copy of the library
 * whose entries are removed as the server confirms them, and a multimap from product id to
 * descriptors waiting for purchase data. Both exist only while doWork runs, so the helpers must be
 * called only from it.
 */
package issf.issfnews.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.entitlement.Entitlement;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.entitlement.exceptions.EntitlementException;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.exceptions.DistributionException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.Subscription;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.purchasing.Product;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.purchasing.Receipt;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void> {

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	RenditionUtils _renditionUtils;

	@Inject
	DistributionService _distributionService;

	@Inject
	FolioFactory _folioFactory;

	@Inject
	SettingsService _settingsService;

	/**
	 * Model being updated; it also becomes this operation's owner in postConstruct.
	 */
	private LibraryModel _libraryModel;

	/**
	 * Both fields are created at the start of doWork and reset to null at its end.
	 * _pendingRemovals maps folio id to folio; _pendingFolioUpdates maps product id to the
	 * descriptors still waiting for receipt, entitlement and price data.
	 */
	Map<String, Folio> _pendingRemovals = null;
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

	/**
	 * Marks the operation cancelable. The model is kept for doWork and assigned as owner later, in
	 * postConstruct.
	 */
	public LibraryUpdate(LibraryModel libraryModel) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after the superclass setup and makes the model the owner of this operation.
		this.setOwner(_libraryModel);
	}

	@Override
	public void doWork() throws Throwable {
		boolean dirty = false;
		DistributionException distributionException = null;

		// Copy of the entire library. Folios found on the distribution
		// server are removed from this map; whatever remains is no longer
		// available.
		_pendingRemovals = _libraryModel.getFolios().clone();

		// List of pending updates when performing receipt and entitlement
		// lookups.
		_pendingFolioUpdates = HashMultimap.create();

		DistributionService.GetFoliosResponse response = null;

		// In content-viewer mode without authentication the server is not queried and response
		// stays null, so the fallback branch below works from local folios only.
		if (_settingsService.isAdobeContentViewer()
				&& !_distributionService.isAuthenticated()) {
			dirty = false;
		} else {
			response = _distributionService.getFolios(_libraryModel
					.getServerLastModifiedDate(),
					_settingsService.getSupportedRenditionsAsServerString());
			// A failed check is recorded instead of thrown: the rest of the update still runs on
			// local data, and the exception is rethrown at the end.
			try {
				checkResponse(response);
			} catch (DistributionException e) {
				handleException(e, response);
				distributionException = e;
				dirty = false;
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");

		checkForInterruption();

		// Attempt to process the list we just got back from the distribution
		// server. If it failed, then process the folios we have locally that 
		// have not been removed.
		if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
			dirty = processLatestFolioList(response);
		} else {
			if (response != null && response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				dirty = removeUnavailableFolios();
			}

			// Since the folio descriptor list isn't being updated, add all
			// local paid folios to the list whose entitlement and receipt
			// status is checked
			for (Folio folio : _libraryModel.getFolios().values()) {
				// Descriptors queued here carry only the folio id; later steps add purchase data,
				// and updateWith then applies it to the existing folio.
				if (!Strings.isNullOrEmpty(folio.getProductId())) {
					FolioDescriptor folioDescriptor = new FolioDescriptor();
					folioDescriptor.id = folio.getId();
					_pendingFolioUpdates.put(folio.getProductId(), folioDescriptor);
				}

				checkForInterruption();
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");

		checkForInterruption();

		// If ACV is configured to display folios, skip purchasing and
		// entitlement sync.
		if (!_settingsService.isAdobeContentViewer()) {
			// The call sits to the left of ||, so it always runs even when dirty is already true.
			dirty = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || dirty;

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
			checkForInterruption();

			if (_pendingFolioUpdates.size() > 0) {

				updatePendingFolioDescriptorsWithEntitlements();

				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
				checkForInterruption();

				// getProducts returns null when there is no purchasing service or the call is
				// interrupted. In that case neither loop below runs, and the final block applies
				// the descriptors instead.
				List<Product> productList = getProducts();

				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
				checkForInterruption();

				if (productList != null) {
					for (Product product : productList) {
						String productId = product.id;

						// Example: two descriptors under product id p both receive p's price and
						// description, each is applied to its folio, and p is then removed from
						// the multimap.
						Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(productId);
						for (FolioDescriptor descriptor : folioDescriptors) {
							updatePrice(descriptor, product.price,
									product.priceAmountMicros,
									product.priceCurrencyCode);
							updateStoreDescription(descriptor,
									product.description);
							applyDescriptorForFolio(descriptor);
						}

						_pendingFolioUpdates.removeAll(productId);
					}

					// Any products that are not returned in the product list
					// are questionable and we need to make sure they have null
					// prices
					Iterator<FolioDescriptor> iterator = _pendingFolioUpdates
							.values().iterator();
					while (iterator.hasNext()) {
						FolioDescriptor descriptor = iterator.next();
						updatePrice(descriptor, null, null, null);
						applyDescriptorForFolio(descriptor);
						iterator.remove();
					}
				}

				// Set whenever paid descriptors were pending, whether or not the product lookup
				// succeeded.
				dirty = true;
			}
		}

		// Apply all folios that did not previously have their entitlement and
		// receipt status updated
		if (_pendingFolioUpdates.size() > 0) {
			Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values()
					.iterator();
			while (iterator.hasNext()) {
				boolean updated = applyDescriptorForFolio(iterator.next());
				if (updated) {
					iterator.remove();
				}
			}
			dirty = true;
		}

		// One persist call covers every change made above.
		if (dirty) {
			_libraryModel.persist();
		}

		// ensure GC
		_pendingRemovals = null;
		_pendingFolioUpdates = null;

		// Thrown after persisting, so local changes are kept while the caller still sees the
		// distribution failure.
		if (distributionException != null) {
			throw distributionException;
		}
	}

	/**
	 * Used after a 304, when _pendingRemovals still holds the whole library. Only folios that are
	 * not viewable and have currentServerVersion -1 are deleted, first from the model and then
	 * from storage; returns true if any were deleted.
	 */
	private boolean removeUnavailableFolios() throws SQLException {
		boolean dirty;
		List<Folio> foliosToDelete = new ArrayList<Folio>();
		for (Folio folio : _pendingRemovals.values()) {
			if (!folio.isViewable()) {
				if (folio.getCurrentServerVersion() == -1) {
					foliosToDelete.add(folio);
				}
			}
		}

		if (foliosToDelete.size() > 0) {
			dirty = true;

			_libraryModel.removeFolios(_key, foliosToDelete);
			for (Folio f : foliosToDelete) {
				f.unpersist();
			}
		} else {
			dirty = false;
		}
		return dirty;
	}

	/**
	 * Example: with library A, B, C and a filtered server list A, D, A is updated and leaves
	 * _pendingRemovals, and D becomes a new folio. B and C remain, and each is marked for deletion
	 * if viewable or removed otherwise. Descriptors outside the supported renditions are filtered
	 * out first, so their folios count as absent.
	 */
	protected boolean processLatestFolioList(DistributionService.GetFoliosResponse folioList) throws SQLException {
		boolean dirty = false;

		List<Folio> folios = new ArrayList<Folio>();

		List<Folio> foliosToDelete = new ArrayList<Folio>();

		List<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(folioList.descriptors);

		for (FolioDescriptor descriptor : descriptors) {

			Folio folio = _pendingRemovals.get(descriptor.id);
			if (folio != null) {
				// A folio the server returned is flagged to persist again if it was not.
				if (!folio.shouldPersist()) {
					folio.setShouldPersist(_key, true);
					dirty = true;
				}

				boolean folioUpdated = processUpdatedFolioDetails(descriptor, folio);
				dirty = folioUpdated || dirty;
			} else {
				// New folios that have a product id wait in _pendingFolioUpdates for receipt,
				// entitlement and price data.
				folios.add(_folioFactory.createFolio(descriptor));

				if (!Strings.isNullOrEmpty(descriptor.productId)) {
					_pendingFolioUpdates.put(descriptor.productId, descriptor);
				}
			}
		}

		// Folios not found on the server: viewable ones are marked for
		// deletion, the rest are removed
		for (Folio folio : _pendingRemovals.values()) {
			if (folio.isViewable()) {
				folio.markForDeletion(_key);
			} else {
				foliosToDelete.add(folio);
			}
		}

		if (folios.size() > 0) {
			_libraryModel.addFolios(_key, folios);
			dirty = true;
		}

		if (foliosToDelete.size() > 0) {
			dirty = true;

			_libraryModel.removeFolios(_key, foliosToDelete);
			for (Folio f : foliosToDelete) {
				f.unpersist();
			}
		} 

		// Stored so that the next run passes it to getFolios.
		_libraryModel.setServerLastModifiedDate(_key, folioList.lastModified);

		return dirty;
	}

	/**
	 * Returns true only when the descriptor is applied at once and updateWith reports a change.
	 * Paid folios are deferred so that their purchase data is filled in before updateWith runs.
	 */
	private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio folio) {
		boolean dirty = false;
		// If the server says the folio is currently free but we believe it to
		// be paid, clear out existing price info.
		if (!folio.isFree() && descriptor.isFree) {
			descriptor.price = "";
			descriptor.priceAmountMicros = "";
			descriptor.priceCurrencyCode = "";
		}

		// Since this folio has been found on the distribution server remove it
		// from
		// the pending list
		_pendingRemovals.remove(descriptor.id);

		// The update is deferred only when both the local folio and the descriptor name a product;
		// a folio missing either one is updated immediately.
		if (!Strings.isNullOrEmpty(folio.getProductId())
				&& !Strings.isNullOrEmpty(descriptor.productId)) {
			_pendingFolioUpdates.put(descriptor.productId, descriptor);
		} else {
			if (folio.updateWith(_key, descriptor)) {
				dirty = true;
			}
		}

		return dirty;
	}

	/**
	 * Asks the store for every product id still pending. Returns null when no purchasing service
	 * exists or the call is interrupted.
	 */
	private List<Product> getProducts() {
		List<Product> productList = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				productList = _purchasingServiceFactory.getPurchasingService()
						.getProducts(new ArrayList(_pendingFolioUpdates.keySet()));
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		return productList;
	}
	
	@SuppressWarnings("unchecked")
	private void updatePendingFolioDescriptorsWithEntitlements() {
		// This copy tracks descriptors that have no entitlement. Removing from it leaves
		// _pendingFolioUpdates unchanged while that map is being iterated.
		Multimap<String, FolioDescriptor> pendingEntitlements = HashMultimap.create(_pendingFolioUpdates);
		List<Entitlement> entitledProductList = null;
		try {
			// If the fetch throws, the list stays null and no descriptor's entitlement fields
			// change.
			entitledProductList = _entitlementService.getEntitlements();
		} catch (EntitlementException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
		}

		if (entitledProductList != null) {
			for (Entitlement entitlement : entitledProductList) {
				Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(entitlement.productId);

				for (FolioDescriptor descriptor : folioDescriptors) {
					// Null entitlement fields are stored as empty strings.
					descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					pendingEntitlements.remove(entitlement.productId, descriptor);
				}

				// An entitlement whose product has no pending descriptor is only logged.
				if (folioDescriptors.isEmpty()) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT,
							"productID: [%s] is entitled, but unavailable in our non-free list.",
							entitlement.productId);
				}
			}
			
			// Descriptors left without an entitlement lose their type, unless the folio is
			// currently UNSYNCED, which keeps that state.
			for (FolioDescriptor descriptor : pendingEntitlements.values()) {
				//Check to see if folio was previously marked as unsynced and let it retain that value
				Folio folio = _libraryModel.getFolios().get(descriptor.id);
				String currentEntitlementType = folio.getEntitlementType();
				if (!"UNSYNCED".equals(currentEntitlementType)) {
					descriptor.entitlementType = "";
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
		boolean dirty = false;
		
		// Subscriptions seen in a receipt are removed from this copy, and whatever remains at the
		// end is deleted.
		Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsToRemove = _libraryModel.getSubscriptions().clone();

		// Now try to validate receipts for paid content.
		List<Receipt> receiptList = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				receiptList = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}

		if (receiptList != null) {
			for (Receipt receipt : receiptList) {
				if (receipt.type == Product.Type.SINGLE) {
					// HACK : assume only one folio per product ID.
					FolioDescriptor folioDescriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
					if (folioDescriptor != null) {
						
						Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
						String entitlementType = folio.getEntitlementType();
						// Registration runs only for folios with no entitlement type or marked
						// UNSYNCED, so folios that are already entitled skip it.
						if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
							try {
								_entitlementService.registerReceipt(folioDescriptor.id, receipt);
								folioDescriptor.entitlementType = "receipt";
							} catch (Exception ex) {
								// These three error codes leave the entitlement type unchanged;
								// any other failure marks the descriptor UNSYNCED.
								if (ex instanceof ViewerException
										&& (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
											|| ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION || 
											((ViewerException) ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
									// Unable to verify receipt
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
											"Receipt validation for %s failed. "
													+ "Folio not marked entitled.",
											folioDescriptor.productId);
								} else {
									// We want to fall back to unsynced in the worst case
									folioDescriptor.entitlementType = "UNSYNCED";
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
											"Receipt validation for %s failed. "
													+ "Folio marked as unsynced.",
											folioDescriptor.productId);
								}
							}
						}
					} else {
							DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
									"productID: [%s] has a receipt, but unavailable in our non-free list.",
									receipt.productId);
					}
				} else if (receipt.type == Product.Type.SUBSCRIPTION) {
					//Subscription
					Subscription subscription = _folioFactory.createSubscription(receipt);
					
					// A subscription not yet in the model is registered first and added only if
					// registration succeeds; a known one is refreshed from the receipt.
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
						try {
							_entitlementService.registerSubscriptionReceipt(receipt);
							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							dirty = true;
						} catch (Exception ex) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
									"Receipt validation for subscription %s failed. "
											+ "Not added to subscription list",
											receipt.productId);
						}
					} else {
						Subscription existing = _libraryModel.getSubscriptions().get(subscription.getHashKey());
						dirty = existing.updateWith(_key, receipt) || dirty;
					}
					
					// For a subscription that was never in the model this removal does nothing,
					// since the copy holds only model entries.
					subscriptionsToRemove.remove(subscription.getHashKey());
				}
			}
		}
		
		//Deal with subscriptions that were not found in the receipt list, and thus deleted.
		if (receiptList != null && subscriptionsToRemove.size() > 0) {
			// Deletion requires a fetched receipt list, so a missing purchasing service or an
			// interruption never deletes subscriptions.
			ArrayList<Subscription> subscriptions = new ArrayList<Subscription>(subscriptionsToRemove.values());
			_libraryModel.removeSubscriptions(_key, subscriptions);
			
			for (Subscription s : subscriptions) {
				s.unpersist();
			}
		}

		return dirty;
	}

	/**
	 * Returns false, leaving everything untouched, when the model has no folio with the
	 * descriptor's id; the result of updateWith is ignored.
	 */
	private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
		boolean completed = false;

		Folio folioToUpdate = _libraryModel.getFolios().get(descriptor.id);
		if (folioToUpdate != null) {
			folioToUpdate.updateWith(_key, descriptor);
			completed = true;
		} else {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id);
		}

		return completed;
	}

	/**
	 * Checks run in order: the ticketIsExpired flag first (INVALID_TICKET), then a null response
	 * or a success code without descriptors (UNKNOWN_ERROR, because && binds tighter than ||),
	 * then any unsuccessful code other than 304 (BAD_RESPONSE with that code). A 304 never reaches
	 * the BAD_RESPONSE throw.
	 */
	private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
		if (response != null && response.ticketIsExpired) {
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
		} else if (response == null || HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
		} else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
		}
	}

	/**
	 * Always logs. A dialog is shown only when the library is empty or the error is
	 * INVALID_TICKET, and only if the current activity is a LibraryActivity that allows native
	 * alerts.
	 */
	private void handleException(final DistributionException ex, final DistributionService.GetFoliosResponse response) {
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
		
		if (_libraryModel.getFolios().isEmpty() || ex.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			final Activity currentActivity = MainApplication.getCurrentActivity();

			if (currentActivity != null && currentActivity instanceof LibraryActivity
					&& !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				// The dialog is built inside runOnUiThread because Android views may only be
				// touched on the UI thread.
				currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String msg = ex.getUserFacingErrorMessage();
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(msg);
						builder.setNegativeButton(R.string.OK, null);
						builder.create().show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}

	/**
	 * Null or empty values become empty strings, so updatePrice(d, null, null, null) clears all
	 * three price fields.
	 */
	private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros, String priceCurrencyCode) {
		if (!Strings.isNullOrEmpty(price)) {
			descriptor.price = price;
		} else {
			descriptor.price = "";
		}

		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			descriptor.priceAmountMicros = priceAmountMicros;
		} else {
			descriptor.priceAmountMicros = "";
		}

		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			descriptor.priceCurrencyCode = priceCurrencyCode;
		} else {
			descriptor.priceCurrencyCode = "";
		}
	}

	/**
	 * A null or empty description is stored as an empty string.
	 */
	private void updateStoreDescription(FolioDescriptor descriptor, String description) {
		if (!Strings.isNullOrEmpty(description)) {
			descriptor.storeDescription = description;
		} else {
			descriptor.storeDescription = "";
		}
	}

}
