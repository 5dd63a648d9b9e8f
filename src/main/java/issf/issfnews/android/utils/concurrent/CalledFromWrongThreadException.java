package issf.issfnews.android.utils.concurrent;

/**
 * An exception which can be thrown in order to indicate that the current
 * calling thread is not what you expected. Under the covers, this is a
 * RuntimeException.
 * 
 */
public class CalledFromWrongThreadException extends RuntimeException
{
	/**
	 * Keep this value unchanged so serialized instances still deserialize across builds.
	 */
	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String detailMessage)
	{
		super(detailMessage);
	}
}
