/*
 * Runs a single-issue purchase for one folio and records the resulting entitlement. doWork logs a
 * start event and asks the purchasing service to buy the folio's product id. Only OK or
 * ITEM_ALREADY_OWNED counts as success; for an already-owned item, a matching receipt is looked up
 * among the service's receipts. The receipt is registered with the entitlement service, and
 * setEntitled updates and persists the folio. Failures throw PurchasingException, some of them
 * after alert posts a dialog to the UI thread.
 */
package issf.issfnews.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.analytics.PurchaseType;
import issf.issfnews.android.analytics.TrackEventType;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.library.operation.exceptions.PurchasingException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.purchasing.PurchasingActivity;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>
{

	// ************************************************************************
	// Fields
	// ************************************************************************
	
	@Inject EntitlementService _entitlementService;
	@Inject TrackerService _trackerService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject PersistenceManager _persistenceManager;

	/**
	 * Passed to the purchase call, and also used to post and host any alert dialog.
	 */
	private PurchasingActivity _activity;
	private Folio _folio;
	
	// ************************************************************************
	// Constructors
	// ************************************************************************	
	
	protected FolioPurchase(Folio folio, PurchasingActivity activity) 
	{
		
		super(true);
		
		_folio = folio;
		_activity = activity;

	}
	
	@Override
	public void postConstruct() {
		
		super.postConstruct();
		
		setOwner(_folio);
		
	}	
	
	// ************************************************************************
	// Overrides
	// ************************************************************************	
	
	@Override
	protected void doWork() throws Throwable 
	{
		
		String productId = _folio.getProductId();
		
		// track purchase start
		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START,
				PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
				_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

		// initiate purchase
		
		if (_purchasingServiceFactory.getPurchasingService() == null) {
			
			// With no purchasing service, the purchase fails before any store call, and no alert
			// is shown.
			throw new PurchasingException(null);
			
		}
		
		PurchasingService.PurchaseResponse resp = _purchasingServiceFactory.getPurchasingService()
				.purchase(_activity, productId, "");

		
		if (resp == null) {
			throw new PurchasingException(null);
		}
		
		// Any other response fails. Only BILLING_UNAVAILABLE also shows a user message, and the
		// response value is appended to the exception text after "Response: ".
		if (resp.response != PurchasingService.Response.ITEM_ALREADY_OWNED
				&& resp.response != PurchasingService.Response.OK) {
			
			if (resp.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
				
				alert(MainApplication.getResourceString(
						R.string.purchasing_billing_unavailable_user_facing_message));			
				
			}
			
			throw new PurchasingException("Response: " + resp.response);
			
		}
		
		// A fresh purchase logs a completion event. The already-owned path logs none and instead
		// has to recover a receipt.
		if (resp.response == PurchasingService.Response.OK) {
			
			_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE,
					PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
					_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());			
			
		} else if (resp.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			
			// look up receipts from the purchasing service to find the one
			// for this product
			
			DpsLog.w(DpsLogCategory.PURCHASING,
					"Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
			
			// Stays null if the lookup is interrupted, because that exception is only logged, so
			// an interruption ends in the no-receipt failure below.
			List<Receipt> receipts = null;
			
			try {
				
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				
			}
			
			catch (InterruptedException e) {
				
				DpsLog.e(DpsLogCategory.PURCHASING, e,
						"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				
			}
			
			if (receipts != null) for (Receipt r: receipts) {
				
				// The first receipt whose product id equals the folio's is stored on the response
				// and used for registration; later matches are ignored.
				if (productId.equals(r.productId)) {
					
					DpsLog.d(DpsLogCategory.PURCHASING,
							"Found receipt for %s after ITEM_ALREADY_OWNED response",
									productId);

					resp.receipt = r;
					
					break;
					
				}
				
			}
			
			// Reached when the receipts were null, empty or had no match; the user is told, and
			// the folio is not marked entitled.
			if (resp.receipt == null) {
				
				DpsLog.e(DpsLogCategory.ENTITLEMENT,
						"No receipt found for %s", productId);
				
				alert(MainApplication.getResourceString(
						R.string.purchasing_no_receipt));
				
				throw new PurchasingException(
						"Response: " + resp.response);
				
			}
			
		}
		
		// validate & store purchase receipt
		
		try {
			
			// Validate receipt with server and update entitlement status for this
			// folio.
			_entitlementService.registerReceipt(_folio.getId(), resp.receipt);
			
			// The "receipt" entitlement type is set only when registerReceipt returns without
			// throwing.
			setEntitled("receipt");
			
		}
		
		catch (Exception e) {
			
			// Exceptions that are not ViewerException, and ViewerException codes other than the
			// three below, fall through and still mark the folio entitled as UNSYNCED.
			if (e instanceof ViewerException) {
				
				ViewerException ve = (ViewerException) e;
				
				switch (ve.getErrorCode()) {
				
				// NOT_FOUND shows a fixed resource message, while the two codes below show the
				// exception's own user-facing message; all three leave the folio unentitled.
				case NOT_FOUND:
					
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
							"Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
					
					alert(MainApplication.getResourceString(
							R.string.server_receipt_not_found));
					
					throw new PurchasingException(null);					
					
				case INVALID_PURCHASE:
				case PUBLICATION_CONFIGURATION:
					
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
							"Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
					
					alert(ve.getUserFacingErrorMessage());

					throw new PurchasingException(null);
															
				default:
					
					break;
					
				}
				
			}
			
			// The folio is still recorded as entitled, with a type that sets it apart from the
			// validated "receipt" case.
			setEntitled("UNSYNCED");
			
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
					"Receipt validation failed. Folio marked entitled anyway.");
			
		}
		
	}	
	
	// ************************************************************************
	// Methods
	// ************************************************************************
	
	private void setEntitled(String entitlementType) {
	
		// Only the id and the entitlement type are set on the descriptor passed to updateWith.
		FolioDescriptor folioDescriptor = new FolioDescriptor();
		
		folioDescriptor.id = _folio.getId();
		folioDescriptor.entitlementType = entitlementType;
		
		_folio.updateWith(_key, folioDescriptor);
		
		try {
		
			// A database failure is logged and not rethrown, so doWork finishes normally even when
			// the folio was not saved.
			_folio.persist();
			
		}
		
		catch (SQLException e) {
			
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
			
		}	
		
	}
	
	private void alert(final String message) {
		
		Activity act = MainApplication.getCurrentActivity();
		
		// Null messages are dropped, and a dialog appears only when the current activity is a
		// LibraryActivity that has not disabled native alerts.
		if (message == null || !(act instanceof LibraryActivity)
				|| ((LibraryActivity) act).shouldDisableNativeAlert()) {
			
			return;
			
		}
		
		// Posted to the purchasing activity's UI thread, so the dialog is built there whatever
		// thread calls alert; it uses that activity, not the one checked above.
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The button's listener is null, so pressing it just dismisses the dialog.
				new AlertDialog.Builder(_activity).setMessage(message)
					.setPositiveButton(R.string.purchasing_billing_unavailable_ok_button, null)
					.show();
				
			}
			
		});
		
	}
	
}
