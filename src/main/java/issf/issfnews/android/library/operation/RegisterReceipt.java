/*
 * postConstruct makes the folio the operation's owner. doWork then registers the receipt, updates
 * the folio's descriptor and persists the folio, in that order.
 */
package issf.issfnews.android.library.operation;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.purchasing.Product;
import issf.issfnews.android.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Registers a purchase receipt with the entitlement service and records the
 * resulting entitlement type on the folio.
 */
public class RegisterReceipt extends Operation<Void> {

	@Inject
	EntitlementService _entitlementService;

	private Folio _folio;
	private Receipt _receipt;

	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);

		this._folio = folio;
		this._receipt = receipt;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after Operation's own postConstruct, which the factory calls once injection has
		// filled the fields.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {

		// Subscription receipts are registered without a folio id. Any other type is registered
		// against this folio.
		if (_receipt.type == Product.Type.SUBSCRIPTION) {
			_entitlementService.registerSubscriptionReceipt(_receipt);

		} else {
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}

		FolioDescriptor desc = new FolioDescriptor();
		desc.id = _folio.getId();
		desc.entitlementType = (_receipt.type == Product.Type.SUBSCRIPTION) ? "subscription"
				: "receipt";

		_folio.updateWith(_key, desc);

		// A SQLException from persist is only logged, so a failed save does not fail the
		// operation. Errors from registration escape before the folio is touched.
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
}
