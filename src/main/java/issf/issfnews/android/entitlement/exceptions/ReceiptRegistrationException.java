package issf.issfnews.android.entitlement.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Unlike its parent, it has no constructor taking a cause.
 */
public class ReceiptRegistrationException extends EntitlementException {

	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode result, String msg) {
        super(result, msg);
    }
	
	/**
     * @param msg The actual error message
     * @param isIncidentalToJsayId true if the exception was incidental to an
     *                             Id that may exist but just isn't yet loaded
     */
    public ReceiptRegistrationException(ViewerExceptionCode result, String msg, boolean isIncidentalToJsayId) {
    	super(result, msg, isIncidentalToJsayId);
    }
    
    /**
     * Some EntitlementExceptions result in errors that the user should be
     * presented with. Return the user-facing message for those exceptions.
     */
    @Override
    public String getUserFacingErrorMessage() {
        String userFacingMsg = null;
        // INVALID_PURCHASE and PUBLICATION_CONFIGURATION are resolved here first. Any other code
        // falls to the parent, so INVALID_CREDENTIALS still gets its message and the rest yield
        // null.
        switch (getErrorCode()) {
            case INVALID_PURCHASE:
                userFacingMsg = MainApplication.getResourceString(R.string.error_invalid_purchase);
                break;
            case PUBLICATION_CONFIGURATION:
                userFacingMsg = MainApplication.getResourceString(R.string.error_publication_configuration);
                break;
            default:
                userFacingMsg = super.getUserFacingErrorMessage();
                break;
        }
        return userFacingMsg;
    }

}
