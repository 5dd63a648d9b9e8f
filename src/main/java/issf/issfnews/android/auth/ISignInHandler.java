package issf.issfnews.android.auth;

import issf.issfnews.android.library.operation.SignIn;

/**
 * Defines the methods that operations designed to sign a user into an account 
 * must implement.
 */
public interface ISignInHandler {

    /**
     * Attempts to sign in the user.
     * @param userName the user name of the account
     * @param password the password of the account
     * @return returns the async operation reference
     */
    SignIn signIn(String userName, String password);

}
