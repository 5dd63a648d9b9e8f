package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Exception thrown when the download of a folio section fails.
 * This class can contain multiple errors that occurred during the fetch process
 * and will construct a "dominant cause" for the friendly error message.
 * 
 */
public class SectionDownloadException extends ViewerException {

    /**
     * @param message
     *            the error message
     * @param throwables
     *            the list of exceptions that caused the failure, this value must not be null
     */
    public SectionDownloadException(final String message, final List<Throwable> throwables) {
        // A null list throws at size(). Only a single throwable becomes the cause. With several,
        // there is no cause and printStackTrace lists each one instead.
        super(getDominantCauseError(throwables), message, (throwables.size() == 1) ? throwables.iterator().next()
                : null);
        _throwables = throwables;
    }

    /**
     * @param s
     *            PrintStream to use for output
     */
    @Override
    public void printStackTrace(final PrintStream s) {
        super.printStackTrace(s);
        // A single throwable is already printed as the cause, so it is listed again only when
        // there are two or more.
        if (_throwables.size() > 1) {
            for (final Throwable throwable : _throwables) {
                s.append("\tSuppressed: ");
                throwable.printStackTrace(s);
            }
        }
    }

    /**
     * @param s
     *            PrintWriter to use for output
     */
    @Override
    public void printStackTrace(final PrintWriter s) {
        super.printStackTrace(s);
        if (_throwables.size() > 1) {
            for (final Throwable throwable : _throwables) {
                s.append("\tSuppressed: ");
                throwable.printStackTrace(s);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserFacingErrorMessage() {
        String userMessage;

        // INVALID_MD5 can only reach this switch from a one-item list, because
        // getDominantCauseError folds it into the unknown count when there are several.
        switch (getErrorCode()) {
        case NETWORK_UNAVAILABLE:
            userMessage = MainApplication.getResourceString(R.string.error_network_unavailable);
            break;
        case SD_FILESYSTEM_ERROR:
            userMessage = MainApplication.getResourceString(R.string.error_external_storage);
            break;
        case NO_FREE_DISK_SPACE:
            userMessage = MainApplication
                    .getResourceString(R.string.error_no_free_disk_space);
            break;
        case FULFILLMENT_ERROR:
            userMessage = MainApplication.getResourceString(R.string.error_download_failed);
            break;
        case INVALID_MD5:
            userMessage = MainApplication.getResourceString(R.string.error_invalid_md5);
            break;
        case ENTITLEMENT_ERROR:
            userMessage = MainApplication
                    .getResourceString(R.string.error_entitlement);
            break;
        default:
            userMessage = MainApplication.getResourceString(R.string.error_download_failed);
            break;
        }

        return userMessage;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Only DistributionException and PartDownloadException are recognised. Any other throwable,
     * including other ViewerExceptions, maps to UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(final Throwable throwable) {
        final ViewerExceptionCode code;

        if (throwable instanceof DistributionException) {
            code = ViewerExceptionCode.FULFILLMENT_ERROR;
        } else if (throwable instanceof PartDownloadException) {
            final PartDownloadException partDownloadException = (PartDownloadException) throwable;

            switch (partDownloadException.getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                break;
            case INVALID_MD5:
                code = ViewerExceptionCode.INVALID_MD5;
                break;
            case INTERNAL_FILESYSTEM_EXCEPTION:
            // Internal filesystem and extraction failures are reported as SD_FILESYSTEM_ERROR, so
            // they also trigger the early return below.
            case EXTRACTION_EXCEPTION:
            case SD_FILESYSTEM_ERROR:
                code = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                break;
            default:
                code = ViewerExceptionCode.UNKNOWN_ERROR;
            }

        } else {
            code = ViewerExceptionCode.UNKNOWN_ERROR;
        }
        return code;
    }

    /*
     * This method determines what the friendly error message should be for the entire section download based on the
     * list of exceptions that was generated.
     */
    public static ViewerExceptionCode getDominantCauseError(final List<Throwable> throwables) {
        ViewerExceptionCode dominantViewerExceptionCode;

        // Null or empty gives UNKNOWN_ERROR. A single throwable keeps its mapped code unchanged,
        // including INVALID_MD5.
        if (throwables == null || throwables.size() == 0) {
            dominantViewerExceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
        } else if (throwables.size() == 1) {
            dominantViewerExceptionCode = getErrorCodeFromThrowable(throwables.get(0));
        } else {
            final int count = throwables.size();
            int networkErrorCount = 0;
            int unknownErrorCount = 0;
            int fulfillmentErrorCount = 0;

            final List<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();

            // convert the list of throwables into a list of codes
            for (final Throwable throwable : throwables) {
                // One filesystem error anywhere in the list wins outright, whatever the other
                // errors are.
                if (getErrorCodeFromThrowable(throwable) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
                    // Something went wrong with the filesystem, no
                    // need to process the list of errors
                    return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                } else {
                    codes.add(getErrorCodeFromThrowable(throwable));
                }
            }

            // count the codes per cause; any other code counts as an unknown error
            for (final ViewerExceptionCode code : codes) {
                switch (code) {
                case NETWORK_UNAVAILABLE:
                    networkErrorCount++;
                    break;
                case UNKNOWN_ERROR:
                    unknownErrorCount++;
                    break;
                case FULFILLMENT_ERROR:
                    fulfillmentErrorCount++;
                    break;
                default:
                    unknownErrorCount++;
                    break;
                }
            }

            // Worked values: for 5 errors, the third is ceil(5/3)=2 and the half is floor(5/2)=2,
            // so a majority needs 3. For 4 errors, both are 2.
            final int ceilingOneThirdCount = (int) Math.ceil(count / 3.0);
            final int floorOneHalfCount = (int) Math.floor(count / 2.0);

            // Majority is checked in this order: network, unknown, fulfillment. Strict ">" means
            // an even split such as 2 of 4 is not a majority.
            if (networkErrorCount > floorOneHalfCount) {
                // most error types were network failures
                dominantViewerExceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            } else if (unknownErrorCount > floorOneHalfCount) {
                // most error types were unknown errors
                dominantViewerExceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
            } else if (fulfillmentErrorCount > floorOneHalfCount) {
                // most errors were fulfillment error type
                dominantViewerExceptionCode = ViewerExceptionCode.FULFILLMENT_ERROR;
            } else if (networkErrorCount >= ceilingOneThirdCount && fulfillmentErrorCount >= ceilingOneThirdCount) {
                // network and fulfillment errors both reach a third of the total
                dominantViewerExceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            } else {
                // no dominant error.
                dominantViewerExceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
            }
        }
        return dominantViewerExceptionCode;
    }

    private final List<Throwable> _throwables;
}
