/*
 * Singleton that builds AuthenticationHandlers, giving each one the LibraryModel injected into
 * this factory.
 */
package issf.issfnews.android.auth;

import issf.issfnews.android.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
    class: AuthenticationHandlerFactory
    purpose: creates AuthenticationHandlers with the injected LibraryModel
 */
@Singleton
public class AuthenticationHandlerFactory {
    @Inject LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory() {
    }

    /**
     * Each call builds a new handler tied to the given fragment; the model is shared by all of
     * them.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler signInHandler) {
        return new AuthenticationHandler(fragment, _libraryModel, signInHandler);
    }
}
