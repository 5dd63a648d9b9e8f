package issf.issfnews.android.foliomodel.parser;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

/**
 * Folio XML processor exception. Thrown by procedures in the
 * {@link issf.issfnews.android.foliomodel.parser} package. The message or cause is logged on
 * construction.
 */
public class FolioReaderException extends Exception
{
	private static final long serialVersionUID = -857706129862830410L;


	/**
	 * Each construction writes an error log entry, even if the exception is never thrown, so don't
	 * create these speculatively.
	 */
	public FolioReaderException(String message)
	{
		super(message);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}

	public FolioReaderException(Throwable cause)
	{
		super(cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}
}
