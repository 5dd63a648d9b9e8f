/*
 * Checked exception wrapping the number, I/O or XML error hit while parsing a sign-in reply.
 */
package issf.issfnews.android.entitlement;

public class DirectEntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;
	public DirectEntitlementParserException(Throwable inThrowable)
	{
		super(inThrowable);
	}
}
