package issf.issfnews.android;

/**
 * This is the Viewer subclass of Exception. Use this to allow certain Exceptions to have higher level information such as a user facing message and code for searching etc.
 * Also allows easily passing on the root cause, and provides a simple location to keep track of error codes and understand what they mean
 */
public abstract class ViewerException extends Exception
{
  private static final long serialVersionUID = 1L;
  /**
   * Public and mutable. It is false unless one of the constructors taking a temp flag sets it.
   */
  public boolean temporary;
  private final ViewerExceptionCode _errorCode;

  public ViewerException(ViewerExceptionCode code, String errorText)
  {
    // The code is appended by its enum name, not its number. For example, "Download failed" with
    // NETWORK_UNAVAILABLE becomes "Download failed (Code NETWORK_UNAVAILABLE)".
    super(errorText + " (Code " + code + ")");
    temporary = false;
    _errorCode = code;
  }

  public ViewerException(ViewerExceptionCode code, String errorText, Throwable exception)
  {
    super(errorText + " (Code " + code + ")", exception);
    temporary = false;
    _errorCode = code;
  }

  public ViewerException(ViewerExceptionCode code, String errorText, Throwable exception, boolean temp)
  {
    super(errorText + " (Code " + code + ")", exception);
    temporary = false;
    _errorCode = code;
    temporary = temp;
  }

  public ViewerException(ViewerExceptionCode code, String errorText, boolean temp)
  {
    super(errorText + " (Code " + code + ")");
    temporary = false;
    _errorCode = code;
    temporary = temp;
  }

  public ViewerExceptionCode getErrorCode()
  {
    return _errorCode;
  }

  /**
   * The base class always returns null, so callers must handle a missing user-facing message.
   */
  public String getUserFacingErrorMessage()
  {
    // Message to show to the user. For example if a Folio download fails, we may say "Download failed, please try again later"
    // subclasses should provide their own
    return null;
  }
}
