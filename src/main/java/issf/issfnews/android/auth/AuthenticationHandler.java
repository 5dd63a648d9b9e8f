/*
 * Carries one sign-in attempt from the form to its result. handleAuthentication validates the
 * form, shows the spinner, subscribes to the LibraryModel's change signal, then asks the
 * ISignInHandler to sign in. When the model's current state-changing operation turns into a
 * SignIn, a listener is added to that operation's work-done signal. The listener moves to the UI
 * thread and calls respondToAuthentication, which closes the spinner, closes the form or shows an
 * error, and detaches. The fragment calls attach and detach across resume and pause to keep the
 * subscriptions matched.
 */
package issf.issfnews.android.auth;

import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;

import java.util.List;

/**
 * Sign-in logic for an AuthenticationFragment: validates the input, starts the sign-in
 * and reacts to its result.
 */
public class AuthenticationHandler {
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;
    private final ISignInHandler _signInHandler;

    /**
     * Reacts only to changes of the currentStateChangingOperation property, and subscribes the
     * done handler through addOnce each time that operation is a SignIn.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> value) {
            for(PropertyChange<LibraryModel> change : value) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation temp = _libraryModel.getCurrentStateChangingOperation();

                    if (temp instanceof SignIn) {
                        SignIn signInOp = (SignIn) temp;

                        signInOp.getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // The throwable is read on the dispatching thread; the response goes through
            // runOnUiThread because respondToAuthentication changes views.
            final Throwable throwable = operation.getThrowable();

            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };

    protected AuthenticationHandler(
                                    AuthenticationFragment authFragment,
                                    LibraryModel libraryModel,
                                    ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

        // Only the fragment is checked; the model and the sign-in handler are stored as given,
        // including null.
        if (null == authFragment) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }

        _authFragment = authFragment;
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

    public void handleAuthentication(){
        _authFragment.clearError();

        // The checks stop at the first failure, in order network, auth id, password, so only the
        // first problem is reported in the error area that clearError just emptied.
        if (!_authFragment.validateNetwork() || !_authFragment.validateAuthIdInput() || !_authFragment.validatePasswordInput()) {
            return;
        }

        _authFragment.showProgressDialog();

        // Subscribing before signIn is called means the model's switch to the new SignIn operation
        // is observed even if signIn makes it right away.
        attach();

        _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
    }

    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Removes both listeners; the done listener is removed only from the SignIn that is current at
     * this moment.
     */
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");

        _libraryModel.getChangedSignal().remove(_changeHandler);

        Operation temp = _libraryModel.getCurrentStateChangingOperation();
        if (temp instanceof SignIn) {
            SignIn signInOp = (SignIn)temp;
            signInOp.getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Success is judged by the model's signed-in state, and t only picks the message; for example,
     * a null t while not signed in gives the invalid username/password message.
     */
    public void respondToAuthentication(Throwable t) {
        _authFragment.dismissDialog();

        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        } else {
            // A temporary ViewerException gets the general sign-in error; anything else
            //   is reported as an invalid username/password.
            if (t instanceof ViewerException && ((ViewerException) t).temporary) {
                _authFragment.showTransientError(_authFragment.getResources().getString(R.string.sign_in_error_message));
            } else {
                _authFragment.showTransientError(_authFragment.getResources().getString(R.string.sign_in_error_invalid_user_password_message));
            }
        }

        // dismissDialog has already detached through cleanupAfterDialog, so this second detach
        // only repeats the removals.
        detach();
    }
}
