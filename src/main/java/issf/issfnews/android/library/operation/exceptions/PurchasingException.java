package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Exception generated while attempting to make a purchase.
 */
public class PurchasingException extends ViewerException {

    /**
     * Construct a new PurchasingException
     * 
     * @param message
     *            the error message
     */
    public PurchasingException(final String message) {
        this(message, 0);
    }
    
    /**
     * Construct a new PurchasingException
     * 
     * @param message
     *            the error message
     * @param alertMessageId
     *            A user facing error message (for dialog box display)
     */
    public PurchasingException(final String message, final int alertMessageId) {
        // The error code is always PURCHASING_EXCEPTION. A null message is replaced with default
        // text, so getMessage() is never null here.
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, (message != null) ? message
                : "Unknown purchasing exception");
        // 0 means no user-facing alert. Any other value is a resource id for dialog display.
        _alertMessageId = alertMessageId;
    }
    
    /**
     * Get A user facing error message (for dialog box display).
     * 
     * @return A resource id to a user facing error message, or 0.
     */
    public int getAlertMessageId() {
        return _alertMessageId;
    }
    
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;
}
