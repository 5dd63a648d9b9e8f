package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;

/**
 * Exception generated while attempting an operation on a folio's content.
 */
public class OperationException
    extends ViewerException
{
    /**
     * Construct a new OperationException
     *
     * @param errorCode the error code associated with this exception
     * @param message   the error message
     */
    public OperationException(ViewerExceptionCode errorCode, String message)
    {
        // There is no user-facing message override, so ViewerException's own handling applies.
        super(errorCode, message);
    }

    private static final long serialVersionUID = 1L;
}
