package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * The communications with the metadata service failed.
 */
public class MetadataRetrievalFailedException extends ViewerException {
    
    /**
     * Construct a @MetadataRetrievalFailedException.
     * 
     * @param errorCode
     *            the problem encountered when retrieving the meta data.
     */
    public MetadataRetrievalFailedException(final ViewerExceptionCode errorCode) {
        // No detail message is given, so the error code alone describes the failure.
        super(errorCode, "");
    }

    /**
     * Construct a @MetadataRetrievalFailedException for ViewerExceptionCode.UNKNOWN_ERROR .
     */
    public MetadataRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        // The user-facing text ignores the error code and is the same for every instance.
        return MainApplication.getResourceString(R.string.error_download_failed);
    }
    
    private static final long serialVersionUID = 1L;

}
