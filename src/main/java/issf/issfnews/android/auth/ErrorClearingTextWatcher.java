package issf.issfnews.android.auth;

import android.text.Editable;
import android.text.TextWatcher;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

/**
 * The error clearing text watcher is attached to each field associated with 
 * a transient error message.  The purpose of this class is to clear the 
 * transient edit error messages when the user starts changing the underlying 
 * data in the edit text field.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
	
	/** Set to the TextView error message string that this TW represents/manages */
	private String _errorText = null;
	
	/** 
	 * The view ID of the text view from which this TW should clear the 
	 * transient error message.
	 */
	private int _myViewId = -1;
	
	/** Set to the auth fragment that calls to clear errors for one or more controls. */
	private AuthenticationFragment _authFragment = null;
	
	/**
	 * Constructs a new {@link ErrorClearingTextWatcher} instance.  
	 * 
	 * @param authFragment
	 *            the authentication fragment that handles sign-in operations
	 * @param myViewId
	 * 			 the ID of the view from which we should clear the 
	 * 			 error message
	 * @param errorText
	 * 			 the error message assigned to the UI control we're managing
	 */
	public ErrorClearingTextWatcher(final AuthenticationFragment authFragment, final int myViewId, final String errorText) {
		// The fragment must be non-null: afterTextChanged calls it with no null check, so a null
		// fragment throws on the first edit of the watched field.
		this._authFragment = authFragment;
		this._myViewId = myViewId;
		this._errorText = errorText;
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId,_errorText);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterTextChanged(final Editable s) {
		// Runs after every edit, including deletions. It passes this instance with the view ID and
		// message so the fragment can tell which watcher and which error the call is about.
		_authFragment.clearTransientError(_myViewId, this,_errorText);
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	/**
	 * Satisfy the compiler, nothing to do here.
	 */
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

	/**
	 * Satisfy the compiler, nothing to do here.
	 */
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
	
	/**
	 * Retrieves the error text assigned to this {@link ErrorClearingTextWatcher} instance.
	 * 
	 * @return
	 * 		the error text assigned to this instance
	 */
	public String getErrorText() {
		// Returns the message exactly as given to the constructor, which may be null.
		return _errorText;
	}
}
