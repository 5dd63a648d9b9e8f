/*
 * ViewerException with the fixed code NETWORK_UNAVAILABLE and an empty message. Its user-facing
 * text is always the error_network_unavailable resource, the same string SectionDownloadException
 * shows for that code.
 */
package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Error condition when a network failure occurred.
 */
public class NetworkUnavailableException extends ViewerException {

    /**
     * Construct a new NetworkUnavailableException
     */
    public NetworkUnavailableException() {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_network_unavailable);
    }

    private static final long serialVersionUID = 1L;
}
