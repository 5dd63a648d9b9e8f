/*
 * Singleton that hands out a new AuthProgressDialog on each call, so the dialog can come from
 * injection.
 */
package issf.issfnews.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory(){}

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }

}
