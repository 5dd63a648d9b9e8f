/*
 * Checked exception for distribution parsing errors that logs itself at error level under
 * DISTRIBUTION as soon as it is constructed, whether or not it is thrown.
 */
package issf.issfnews.android.distribution;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception
{
    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String value)
    {
        super(value);

        // Logs on every construction, so creating an exception that is never thrown still writes a
        // log entry.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, value);
    }

    public DistributionParserException(Throwable cause)
    {
        super(cause);

        // Logs the cause with an empty message and its stack trace.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, cause);
    }
}
