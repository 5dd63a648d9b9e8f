package issf.issfnews.android.entitlement.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Base for all exceptions that may result from an entitlement operation
 */
public class EntitlementException extends ViewerException {
	
	/**
	 * The constructors only forward to ViewerException; the flag variants pass
	 * isIncidentalToJsayId through unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode result, String msg, Throwable cause) {
        super(result, msg, cause);
    }

    public EntitlementException(ViewerExceptionCode result, String msg, Throwable cause, boolean isIncidentalToJsayId) {
        super(result, msg, cause, isIncidentalToJsayId);
    }

    public EntitlementException(ViewerExceptionCode result, String msg) {
        super(result, msg);
    }
    
    public EntitlementException(ViewerExceptionCode result, String msg, boolean isIncidentalToJsayId) {
        super(result, msg, isIncidentalToJsayId);
    }
    
    /**
     * Some EntitlementExceptions result in errors that the user should be presented
     * with. Return the user-facing message for those exceptions.
     */
    @Override
    public String getUserFacingErrorMessage() {
        String userFacingMsg = null;
        // Only INVALID_CREDENTIALS maps to a resource string here. Every other code yields null,
        // and subclasses fall back to this result when they do not handle a code themselves.
        switch (getErrorCode()) {
            case INVALID_CREDENTIALS:
                userFacingMsg = MainApplication.getResourceString(R.string.error_invalid_credentials);
                break;
            default:
                userFacingMsg = null;
                break;
        }
        return userFacingMsg;
    }
	
}
