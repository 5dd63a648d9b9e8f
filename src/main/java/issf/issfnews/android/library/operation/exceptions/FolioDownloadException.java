/*
 * ViewerException for a failed folio download. getUserFacingErrorMessage maps seven error codes to
 * localized string resources through MainApplication.getResourceString, and gives no text for any
 * other code.
 */
package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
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
        // The message is passed on unchanged, and no cause is attached.
        super(errorCode , message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        // Stays null for any code not listed below, so for example a NETWORK_UNAVAILABLE code
        // yields null; callers must handle a missing message.
        String userMessage = null;

        switch (getErrorCode()) {
            // SD_FILESYSTEM_ERROR gets its own string here, unlike SectionDownloadException, which
            // shows error_external_storage for that code.
            case SD_FILESYSTEM_ERROR:
                userMessage = MainApplication.getResourceString(R.string.error_sd_filesystem);
                break;
            case EXTERNAL_STORAGE_ERROR:
                userMessage = MainApplication.getResourceString(R.string.error_external_storage);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                userMessage = MainApplication.getResourceString(R.string.error_entitlement);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                userMessage = MainApplication.getResourceString(R.string.error_download_failed);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                userMessage = MainApplication.getResourceString(R.string.error_no_free_disk_space);
                break;
            case APP_VERSION_NOT_SUPPORTED:
                userMessage = MainApplication.getResourceString(R.string.error_app_version_not_supported);
                break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                userMessage = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
                break;
            default:
                break;
        }

        return userMessage;
    }

    private static final long serialVersionUID = 1L;
}
