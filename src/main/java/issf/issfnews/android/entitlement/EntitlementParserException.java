/*
 * Checked exception carrying only a wrapped cause, with no message or fields of its own.
 */
package issf.issfnews.android.entitlement;

public class EntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;
	public EntitlementParserException(Throwable inThrowable)
	{
		super(inThrowable);
	}
}
