/*
 * Contract for an authentication backend: sign in with a username, password and token, check and
 * observe the signed-in state, and log out.
 */
package issf.issfnews.android.auth;

import issf.issfnews.android.signal.Signal;

public interface AuthenticationProvider {
    boolean authenticate(String username, String password, String token) throws Exception;
    Signal<Boolean> getAuthenticationChangedSignal();
    boolean isAuthenticated();
    void logout();
}
