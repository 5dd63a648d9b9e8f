package issf.issfnews.android.library.operation;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * Operation that signs a user in through the authentication provider.
 * 
 */

public class SignIn extends Operation<Void>
{

	/**
	 * The provider that authenticates the user's credentials
	 */
	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	LibraryModel _libraryModel;

	/**
	 * The username
	 */
	private String _username;

	/**
	 * The password
	 */
	private String _password;

	/**
	 * The authorization token
	 */
	private String _token;

	/**
	 * Construct this sign in operation.
	 * 
	 * @param username
	 *            - the desired account's username
	 * @param password
	 *            - the desired account's password
	 * @param token
	 *            - the authorization token
	 */
	protected SignIn(String username, String password, String token)
	{
		super(true);

		_username = username;
		_password = password;
		_token = token;
		// Lets the operation be cancelled.
		_isCancelable = true;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// The owner is set only after the base postConstruct has run, and depends on _libraryModel
		// already being injected.
		this.setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Credentials and token are passed unchanged; anything thrown propagates out of doWork.
		_authenticationProvider.authenticate(_username, _password, _token);
	}

}
