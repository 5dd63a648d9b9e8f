package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

import java.net.URL;

/**
 * Implementation of an error that took place when communicating with the distribution service.
 */
public class DistributionException extends ViewerException {

    /**
     * Initialize the DistributionException.
     * 
     * @param errorCode
     *            error code
     * @param message
     *            the error message
     * @param cause
     *            the cause of the error, if we're wrapping some other exception
     * @param url
     *            the URL that failed
     * @param code
     *            the resulting response code
     */
    public DistributionException(final ViewerExceptionCode errorCode, final String message, final Throwable cause,
            final URL url, final int code) {
        // The URL and response code are appended to the message. A null URL prints as "Unknown".
        // For example, message "x", no URL and code 404 give "xURL: Unknown, ResponseCode: 404".
        super(errorCode, message + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: " + code,
                cause);
        _url = url;
        _responseCode = code;
    }

    /**
     * Get the response code that was returned in the failure.
     * 
     * @return the response code
     */
    public int getResponseCode() {
        return _responseCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        String userMessage;

        // Only INVALID_TICKET has its own text. Every other error code shares the default resource
        // string.
        switch (getErrorCode()) {
        case INVALID_TICKET:
            userMessage = MainApplication.getResourceString(R.string.error_invalid_ticket);
            break;
        default:
            userMessage = MainApplication.getResourceString(R.string.error_distribution_generic);
        }

        return userMessage;
    }

    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;
}
