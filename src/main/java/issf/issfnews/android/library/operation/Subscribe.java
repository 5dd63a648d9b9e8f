/*
 * Carries out the result of a subscription purchase as an Operation. The constructor stores the
 * library model, product id and purchase response, and postConstruct makes the model the owner.
 * doWork branches on the response code. On OK it builds a Subscription from the receipt through
 * FolioFactory and uses its hash key to pick a path: either register the receipt, add the
 * subscription to the model and persist it, or give the receipt to the subscription already
 * stored. Other known codes are only logged. A missing response, a missing receipt or an
 * unrecognised code throws PurchasingException. The injected services must be set before doWork
 * runs.
 */
package issf.issfnews.android.library.operation;

import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.exceptions.PurchasingException;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.Subscription;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Handles the result of a subscription purchase: registers the receipt of a new
 * subscription and adds it to the library model, or updates an existing one.
 */
public class Subscribe extends Operation<Void> {

    protected Subscribe(final LibraryModel model, final String productId, final PurchasingService.PurchaseResponse response) {
        super(true);
        _libraryModel = model;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }
    
    @Override
    protected void doWork() throws Throwable {
    	if ( _response == null )
    		throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
    	
    	if ( _response.response == PurchasingService.Response.OK ) {
    		DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
            if ( _response.receipt == null ) {
            	DpsLog.e(DpsLogCategory.ENTITLEMENT , "No receipt found");
            	throw new PurchasingException("No receipt found");
            }
            
            // This Subscription is stored only when its hash key is new; otherwise it serves just
            // to look up the existing entry.
            final Subscription subscription = _folioFactory.createSubscription(_response.receipt);
			if ( !_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()) ) {
				// Register the receipt of the new subscription:
				registerSubscriptionReceipt(_response.receipt);
				// We've got a new subscription:
				_libraryModel.addSubscriptions(_key , Arrays.asList(subscription));
				// Reached only if registerSubscriptionReceipt did not throw, so a rejected receipt
				// leaves the model unchanged and nothing is persisted.
				subscription.persist();
			} else {
			    // We've got a new receipt, so tell the existing subscription about it:
                final Subscription existingSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                // Persisting happens only when updateWith reports true; an unchanged subscription
                // is not written again.
                if ( existingSubscription.updateWith(_key , _response.receipt) )
                    subscription.persist();
			}
    	} else if ( _response.response == PurchasingService.Response.ITEM_ALREADY_OWNED )
    		DpsLog.e(DpsLogCategory.PURCHASING , "Attempted to subscribe to something that is already subscribed.");
		else if ( _response.response == PurchasingService.Response.ITEM_UNAVAILABLE )
			DpsLog.e(DpsLogCategory.PURCHASING , "[%s] SKU does not exist." , _productId );
    	else if ( _response.response == PurchasingService.Response.ERROR ) {
    		// ERROR is logged as a warning and does not throw, so the operation ends normally.
    		DpsLog.w(DpsLogCategory.PURCHASING , "Subscription dialog cancelled or failed.");
    	} else {
    		// Any response value not matched above lands here and fails the operation.
    		DpsLog.e(DpsLogCategory.PURCHASING , "Unhandled response: %s" , _response.response);
    		throw new PurchasingException("Reponse: " + _response);
    	}
    }
    
	/**
	 * Turns every exception from the entitlement service into a PurchasingException.
	 * INVALID_PURCHASE and PUBLICATION_CONFIGURATION carry a string resource id for a dialog.
	 * NOT_FOUND and all other failures carry only a text, so getAlertMessageId returns 0 for them.
	 */
	private void registerSubscriptionReceipt(final Receipt receipt ) throws PurchasingException {
		try {
			_entitlementService.registerSubscriptionReceipt(receipt);
		} catch (final Exception e) {
			if (e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
						"Subscription receipt validation reported INVALID_PURCHASE.");
				// With a null message, PurchasingException uses "Unknown purchasing exception" as
				// its text, and the resource id supplies the user-facing wording.
				throw new PurchasingException(null , R.string.error_invalid_purchase);
			} else if (e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
						"Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null , R.string.error_publication_configuration);
			} else if (e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
						"Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			} else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
						"Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		} 
	}

	@Inject
    FolioFactory _folioFactory;

	@Inject
	EntitlementService _entitlementService;	

    private LibraryModel _libraryModel;
    private PurchasingService.PurchaseResponse _response;
    private String _productId;
}
