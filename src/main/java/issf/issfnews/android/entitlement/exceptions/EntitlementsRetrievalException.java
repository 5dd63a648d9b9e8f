package issf.issfnews.android.entitlement.exceptions;

import issf.issfnews.android.ViewerExceptionCode;

/**
 * Adds no error codes of its own. getUserFacingErrorMessage is inherited, so only
 * INVALID_CREDENTIALS produces a user-facing message.
 */
public class EntitlementsRetrievalException extends EntitlementException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * @param msg The actual error message
	 */
	public EntitlementsRetrievalException(ViewerExceptionCode result, String msg, Throwable cause) {
		super(result, msg, cause);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode result, String msg) {
		super(result, msg);
	}
	
	/**
     * @param msg The actual error message
     * @param isIncidentalToJsayId true if the exception was incidental to an
     *                             Id that may exist but just isn't yet loaded
     */
    public EntitlementsRetrievalException(ViewerExceptionCode result, String msg, boolean isIncidentalToJsayId) {
    	super(result, msg, isIncidentalToJsayId);
    }

}
