package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Exception thrown when a folio download fails.
 */
public class FolioDownloadException extends ViewerException {

    /**
     * Construct a new FolioDownloadException
     * 
     * @param errorCode the error code associated with this exception
     * @param message the error message
     */
    public FolioDownloadException(final ViewerExceptionCode errorCode , final String message) {
        super(errorCode , message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        // Codes not listed below leave this null, so the method returns null for them and a caller
        // needs its own fallback text.
        String userMessage = null;

        switch (getErrorCode()) {
            case SD_FILESYSTEM_ERROR:
                // SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR map to different resource ids
                // here. SectionDownloadException uses the latter id for SD_FILESYSTEM_ERROR.
                userMessage = MainApplication.getResourceString(2131296320);
                break;
            case EXTERNAL_STORAGE_ERROR:
                userMessage = MainApplication.getResourceString(2131296313);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                userMessage = MainApplication.getResourceString(2131296314);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                userMessage = MainApplication.getResourceString(2131296317);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                userMessage = MainApplication.getResourceString(2131296312);
                break;
            case APP_VERSION_NOT_SUPPORTED:
                userMessage = MainApplication.getResourceString(2131296316);
                break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                userMessage = MainApplication.getResourceString(2131296318);
                break;
            default:
                break;
        }

        return userMessage;
    }

    private static final long serialVersionUID = 1L;
}
