/*
 * ViewerException for a failed part download, with an optional cause and no message mapping of its
 * own. SectionDownloadException reads its code and folds the filesystem and extraction codes into
 * SD_FILESYSTEM_ERROR.
 */
package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Exception thrown when the download of a folio part fails.
 * @see ViewerException
 */
public class PartDownloadException extends ViewerException {

    public PartDownloadException(final ViewerExceptionCode errorCode, final String message) {
        super(errorCode, message);
    }

    public PartDownloadException(final ViewerExceptionCode errorCode, final String message, final Throwable cause) {
        super(errorCode, message, cause);
    }

    private static final long serialVersionUID = 1L;
}
