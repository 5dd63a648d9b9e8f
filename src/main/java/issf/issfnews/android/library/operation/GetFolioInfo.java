package issf.issfnews.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Operation class for requesting updated {@link Folio} metadata from the distribution server via
 * {@link DistributionService}.
 */
public class GetFolioInfo extends Operation<Void> {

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

    protected Folio _existingFolio = null;
    private LibraryModel _libraryModel;
    private final String _productId;

    /**
     * Constructor.
     * @param model - the LibraryModel illustrating the user's library
     * @param productId - the product id of the folio to retrieve
     */
    public GetFolioInfo(LibraryModel model, String productId) {
        super(true);
        _libraryModel = model;
        this._existingFolio = null;
        this._isCancelable = true;
        this._productId = productId;


    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(this._libraryModel);
    }

    public Folio getFolio() {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        // first attempt to look up the folio in the database if not found yet
        if (_existingFolio == null) {
            try {
                // Only the first matching row is used. A SQLException is logged and treated as not
                // found, so the folio is then handled as new.
                List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
                if (folios != null && folios.size() > 0) {
                    _existingFolio = folios.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }
        // then query the distribution server for the folio
        DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);

        // check response code
        try {
            checkResponse(response);
        } catch (DistributionException e) {
            handleException(e, response);
            // handleException only logs and may show a dialog; the exception is rethrown so the
            // operation still fails.
            throw e;
        }

        // create a list of all folios retrieved from the distribution server (thus far only one)
        List<FolioDescriptor> folios = null;
        // check to ensure that the response was successful and that it contained descriptors
        // these descriptors should be resolved for device variant as a given rendition is available
        // to a given device type
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();
        FolioDescriptor desc = null;
        if (response != null &&
            response.descriptors != null &&
            HttpUtils.isHttpSuccessful(response.responseCode)) {
            if (response.descriptors.size() > 0) {
                folios = response.descriptors;
                List<FolioDescriptor> renditionAwareFolios = _renditionUtils.filterFolioByRenditions(folios);
                // Only the first descriptor that survives rendition filtering is used.
                desc = renditionAwareFolios.get(0);
            }
            // if we got a successful response but no descriptor for the folio and the folio requested
            // already existed in the library, we must reflect the change in the library model
            if (desc == null && _existingFolio != null) {
                // A successful response with no usable descriptor means the folio is no longer
                // offered. A locally known copy is therefore dropped from the model and the
                // database, and the method returns early, skipping the later persist of the
                // library.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();
        boolean shouldPersist = false;
        // next check that our descriptor received from distribution server is valid
        if (desc != null && ! Strings.isNullOrEmpty(desc.productId)) {
            shouldPersist = true;
            // clear the price if a paid folio has become free
            if (_existingFolio != null && !_existingFolio.isFree() && desc.isFree) {
                // The store price below replaces this value anyway; clearing it only matters when
                // the store does not return exactly one product.
                desc.price = "";
            }
            // update price and buyability from purchasingService
            // (purchasing store is source of truth)
            Map<Subscription.SubscriptionHashKey, Subscription> subsToRemove =
                    _libraryModel.getSubscriptions().clone();
            // subsToRemove starts as a copy of every known subscription. Each subscription receipt
            // removes its key, so whatever remains after the loop has no receipt in the store and
            // is removed. When receipts is null, no subscription is touched.
            List<Receipt> receipts = null;
            try {
                if (_purchasingServiceFactory.getPurchasingService() != null) {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                        "Got an interrupted exception while attempting " +
                        "to retrieve receipts from purchasing store.");
            }
            if (receipts != null) {
                boolean subscriptionChanged = false;
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        if (receipt.productId.equals(desc.productId)) {
                            String currentEntType = null;
                            if (_existingFolio != null) {
                                currentEntType = _existingFolio.getEntitlementType();
                            }
                            // A single-issue receipt is registered only when the folio has no
                            // entitlement type yet or a previous registration was left UNSYNCED.
                            if (Strings.isNullOrEmpty(currentEntType) ||
                                currentEntType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(desc.id, receipt);
                                    desc.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // These three codes are taken as a final answer and leave
                                    // entitlementType as it was. Any other failure marks the
                                    // descriptor UNSYNCED, which the check above treats like no
                                    // entitlement, so registration is tried again on the next run.
                                    if ((e instanceof ViewerException) &&
                                        ((((ViewerException)e).getErrorCode() ==
                                          ViewerExceptionCode.INVALID_PURCHASE) ||
                                         (((ViewerException)e).getErrorCode() ==
                                          ViewerExceptionCode.PUBLICATION_CONFIGURATION) ||
                                         (((ViewerException)e).getErrorCode() ==
                                          ViewerExceptionCode.NOT_FOUND))) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                                "Receipt validation for %s failed. Folio not marked entitled.",
                                                desc.productId);
                                    } else {
                                        // assume an intermittent server error
                                        desc.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                                "Receipt validation for %s failed. Folio marked as unsynced.",
                                                desc.productId);
                                    }
                                }
                            }
                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        Subscription sub = _folioFactory.createSubscription(receipt);
                        if (! (_libraryModel.getSubscriptions().containsKey(sub.getHashKey()))) {
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(sub));
                                subscriptionChanged = true;
                            } catch (Exception e) {
                                // unable to register with server do not add to list
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                        "Receipt validation for subscription %s failed. " +
                                        "Not added to subscription list", receipt.productId);
                            }
                        } else {
                            // updateWith returns true if the subscription changed
                            boolean hasChanged = _libraryModel.getSubscriptions().get(sub.getHashKey()).updateWith(_key, receipt);
                            subscriptionChanged = hasChanged || subscriptionChanged;
                        }
                        // The key is removed even when registration just failed, so a subscription
                        // that has a receipt is never removed below.
                        subsToRemove.remove(sub.getHashKey());
                    }
                }
                if (subsToRemove.size() > 0) {
                    ArrayList<Subscription> removeSubs = new ArrayList(subsToRemove.values());
                    // Subscriptions are taken out of the model before their stored rows are
                    // deleted.
                    _libraryModel.removeSubscriptions(_key, removeSubs);
                    for (Subscription sub : removeSubs){
                        sub.unpersist();
                    }
                }
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            List<Entitlement> ents = _entitlementService.getEntitlements(
                                             Arrays.asList(desc.productId));
            // A null list leaves the entitlement type set by receipt handling. An empty list
            // clears it, including a "receipt" value set above.
            if (ents != null) {
                Entitlement ent = null;
                if (ents.size() > 0) {
                    ent = ents.get(0);
                }
                if (ent != null) {
                    // Missing values become empty strings, so these fields are never null once an
                    // entitlement is found.
                    desc.entitlementType = Strings.nullToEmpty(ent.type);
                    desc.subscriberId = Strings.nullToEmpty(ent.subscriberId);
                    desc.subscriberType = Strings.nullToEmpty(ent.subscriberType);
                } else {
                    desc.entitlementType = "";
                }
            }
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            List<Product> productInfo = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            if (productInfo != null) {
                // With more than one product, neither price nor description is updated. With none,
                // the price is cleared but the store description is kept. A null list (no
                // purchasing service, or an interrupted call) leaves both as they are.
                if (productInfo.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                             "More then one productInfo returned for a single productId");
                } else if (productInfo.size() == 1) {
                    Product product = productInfo.get(0);
                    updatePrice(desc, product.price);
                    updateStoreDescription(desc, product.description);
                } else {
                    updatePrice(desc, null);
                }
            }
        }

        if (desc != null) {
            // if the folio already exists, we must use the received metadata from the distribution
            // server to update the model
            _doUpdateLibraryLogic(desc);
        } else {
            // desc is also null here after a 304, which checkResponse lets through but the success
            // check above skips. It is also null after an empty descriptor list for a folio that
            // was never stored.
            throw new IllegalArgumentException(
                "No folio found with the provided productId");
        }
        // persist any changes that have been made
        if (shouldPersist) {
            // A descriptor without a productId still updates the model but is not written to the
            // database.
            _libraryModel.persist();
        }
    }

    private List<Product> getProductInfo(String productId) {
        List<Product> productInfo = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                productInfo = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                     "Got an interrupted exception while attempting to " +
                     "retrieve products from purchasing store.");
        }
        return productInfo;
    }

    /**
     * This is called on the information gathered in doWork. Its purpose is to
     * do the necessary operations on the models in order to reflect the recently
     * downloaded information.
     * @param desc - the FolioDescriptor built from the information downloaded
     * from the server
     */
    private void _doUpdateLibraryLogic(FolioDescriptor desc) {
        // check that an existing folio has been defined
        if (_existingFolio != null) {
            // The same id updates the folio in place. A different id replaces the folio only when
            // it is neither installed nor downloading. Otherwise the existing folio is kept
            // unchanged and the new descriptor is not applied.
            if (_existingFolio.getId().equals(desc.id)) {
                // then we only need to update the model
                _existingFolio.updateWith(_key, desc);

            } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                // existing folio is not downloading or installed, so if a new product is
                // downloaded we know we can upgrade the folio
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                Folio f = _folioFactory.createFolio(desc);
                _libraryModel.addFolios(_key, Lists.newArrayList(f));
                // From here on, getFolio returns the replacement rather than the removed folio.
                _existingFolio = f;
            }
        } else {
            // we still need to add the new folio to the library
            Folio f = _folioFactory.createFolio(desc);
            // Unlike the replacement path above, a folio that was not known before is added with
            // persistence turned off.
            f.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(f));
            _existingFolio = f;
        }
    }

    /**
     * Handles how the library activity should react if the response from the distribution server was either
     * unsuccessful or contained no data, i.e. the descriptor information was <code>null</code>.
     * <p>
     * The method logs an appropriate error to the debugging log and, if the library is empty or the
     * ticket is invalid, displays an error to the user via an {@link AlertDialog}.
     *
     * @param e - the thrown exception
     * @param response - the response received from the distribution server
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Unable to check response code after attempting to get folios from distribution server." +
                        " Response: %s", (Object) response);
        // check to see if the library is empty before displaying exception
        // also display the exception if it is due to an invalid ticket
        if (_libraryModel.getFolios().isEmpty() ||
                e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof LibraryActivity &&
                    !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // Android requires dialogs to be created and shown on the UI thread, so the dialog
                // is posted there.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.OK, null);
                        builder.create().show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                        "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Checks the response for any exceptional circumstances.
     * @param response - the response to check
     * @throws DistributionException - thrown if the ticket expired, the response or its data was
     * <code>null</code>, or the response code was bad
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // An expired ticket is checked first and wins over any other state of the response. For
        // example, 200 with null descriptors gives UNKNOWN_ERROR, 500 gives BAD_RESPONSE carrying
        // 500, and 304 passes without an exception.
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(
                    ViewerExceptionCode.INVALID_TICKET,
                    "UpdateLibrary failed due to expired ticket",
                    null,
                    null,
                    0
            );
        } else if ((response == null) ||
                (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(
                    ViewerExceptionCode.UNKNOWN_ERROR,
                    "UpdateLibrary Failed due to null response",
                    null,
                    null,
                    0
            );
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) &&
                response.responseCode != 304) {
            throw new DistributionException(
                    ViewerExceptionCode.BAD_RESPONSE,
                    "UpdateLibrary Failed due to Bad Distribution Response",
                    null,
                    null,
                    response.responseCode
            );
        }
    }

    private void updatePrice(FolioDescriptor desc, String price) {
        // A null or empty price becomes "", so the descriptor price is never null after this call.
        if (! Strings.isNullOrEmpty(price)) {
            desc.price = price;
        } else {
            desc.price = "";
        }
    }

    private void updateStoreDescription(FolioDescriptor desc, String storeDescription) {
        if (! Strings.isNullOrEmpty(storeDescription)) {
            desc.storeDescription = storeDescription;
        } else {
            desc.storeDescription = "";
        }
    }
}
