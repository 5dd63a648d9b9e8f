/*
 * Checked exception that wraps the cause of a configuration parsing failure.
 */
package issf.issfnews.android.configuration.exceptions;

public class ConfigParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable throwable)
	{
		super(throwable);
	}
}
