/*
 * Sign-in form shown as a dialog: it builds the form, wires the sign-in button, the keyboard Done
 * key and two optional web links, and shows inline errors in a single error area. The sign-in flow
 * itself is handed to an AuthenticationHandler that onCreateDialog creates, which calls back into
 * the validation, error and progress-dialog methods here. Dependencies are injected in onAttach,
 * before onCreateDialog uses them. A transient error attaches an ErrorClearingTextWatcher to an
 * input field, and these watchers are tracked by view id. Their messages and the progress flag are
 * saved in onSaveInstanceState and restored on recreation, and onResume then reattaches to a
 * sign-in still in progress.
 */
package issf.issfnews.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

@SuppressWarnings("UnusedDeclaration")
public class AuthenticationFragment extends DialogFragment {
    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private View _view = null;
    /**
     * Current error watcher for each EditText, keyed by view id. Only the auth-id and password
     * fields are used, hence the capacity of 2; the same ids turned into strings serve as Bundle
     * keys when state is saved.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * True while the spinner is meant to be on screen; it is saved in the Bundle so that a
     * recreated fragment knows to find the spinner again in onResume.
     */
    private boolean progressDialogShowing = false;
    /**
     * Created in onCreateDialog; onResume, onPause, the button listeners and cleanupAfterDialog
     * all dereference it, so they depend on onCreateDialog having run first.
     */
    private AuthenticationHandler _handler = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sign_in_title));
        builder.setIcon(R.drawable.drawer_overview_icon_selector);

        ISignInHandler signInHandler = null;
        // Sign-in is delegated to the current activity only when it implements ISignInHandler;
        // otherwise the handler is created with null.
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity instanceof ISignInHandler) {
            signInHandler = (ISignInHandler)currentActivity;
        }
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);

        _view = getActivity().getLayoutInflater().inflate(R.layout.sign_in, null);

        ((Button)_view.findViewById(R.id.txtSignInButton)).setOnClickListener(_signInButtonClickListener);
        ((EditText)_view.findViewById(R.id.txtSignInPassword)).setOnEditorActionListener(_doneButtonHandler);

        // Each link stays visible only when its configured URL parses with a scheme; otherwise
        // connectWebLink hides it.
        connectWebLink(R.id.txtSignInForgotPassword, ForgotPasswordUrlKey, _forgotPasswordListener);
        connectWebLink(R.id.txtSignInCreateSubscriber, CreateAccountUrlKey, _createAccountListener);

        // After recreation, watchers are restored from the saved messages, and the saved progress
        // flag tells onResume to reconnect to the running sign-in.
        if (null != savedInstanceState) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);
        Dialog dialog = builder.create();
        // Panning keeps the focused field visible above the soft keyboard without resizing the
        // dialog window.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // check our network connection
        validateNetwork();

        ((EditText)_view.findViewById(R.id.txtSignInAuthId)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange ( View v, boolean hasFocus ) {
                // Validation runs only when focus leaves a field, so an empty field is flagged
                // after the user moves on rather than while they are typing.
                if ( !hasFocus ) {
                    validateAuthIdInput();
                }
            }
        });

        ((EditText)_view.findViewById(R.id.txtSignInPassword)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange ( View v, boolean hasFocus ) {
                if ( !hasFocus ) {
                    validatePasswordInput();
                }
            }
        });

        // The spinner fragment outlives recreation in the FragmentManager, but a recreated
        // AuthProgressDialog has a null owner, so it is pointed at this instance again before it
        // can be cancelled.
        if (progressDialogShowing) {
            ((AuthProgressDialog)getFragmentManager().findFragmentByTag(AuthProgressDialogTag)).setAuthFragment(this);

            Operation temp = _libraryModel.getCurrentStateChangingOperation();

            // While the SignIn is still running, the handler listens again for its completion. If
            // the SignIn failed, or another operation is now current, the result came while
            // paused, so the spinner is closed and the result is reported with a null throwable.
            // When not signed in, that shows the invalid username/password message.
            if (temp instanceof SignIn  && temp.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
               DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
               dismissDialog();
               _handler.respondToAuthentication(null);
            }
        }
    }

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The prefix equals AuthenticationConfigSectionKey plus a slash, which is the same
            // setting that connectWebLink checked before attaching this listener.
            Uri webpage = Uri.parse(_settingsService.getString("SignInUi/" + ForgotPasswordUrlKey));
            _externalIntentHandler.handleUriWithAnalytics(webpage, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri webpage = Uri.parse(_settingsService.getString("SignInUi/" + CreateAccountUrlKey));
            _externalIntentHandler.handleUriWithAnalytics(webpage, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Starts sign-in on the keyboard's Done action or on a hardware Enter key; event is
            // null for a plain IME action, hence the null check.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }

            // this object does NOT consume the event; therefore,
            // any other objects that are observing this View should receive this event as well.
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each tracked field's pending message is stored under its view id written as a decimal
        // string, the key that restoreTextWatcher reads back.
        for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int key = _viewsWithTextWatchers.keyAt(i);

            String msg = _viewsWithTextWatchers.get(key).getErrorText();

            outState.putString(Integer.toString(key), msg);
        }

        // The key is written only when true; an absent key reads as false in onCreateDialog, which
        // leaves the flag unset.
        if (progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sign-in results from reaching this fragment while paused; onResume reattaches if
        // the spinner is still marked as showing.
        _handler.detach();
    }

    public String getAuthId(){
        return ( (EditText)_view.findViewById(R.id.txtSignInAuthId) ).getText().toString();
    }

    public String getPassword(){
        return ( ((EditText)_view.findViewById(R.id.txtSignInPassword)) ).getText().toString();
    }

    /**
     * The error area holds one message at a time: a new message is shown only when the area is
     * empty, so the first error wins. The return value tells showTransientError whether to install
     * watchers.
     */
    public boolean showError(String error) {
        TextView txtError = (TextView)_view.findViewById(R.id.txtError);

        if (null != txtError.getText() && txtError.getText().length() >= 1) {
            return false;
        } else {
            txtError.setText(error);
            return true;
        }
    }

    /**
     * Clears the error area only when it shows exactly this message, so clearing one kind of error
     * never erases a different error shown in the meantime.
     */
    public boolean clearError(String error){
        TextView txtError = (TextView)_view.findViewById(R.id.txtError);

        if (null != txtError.getText() && txtError.getText().equals(error)) {
            txtError.setText("");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears whatever error is shown and posts removal of every tracked watcher; it returns false
     * and touches no watcher when the area is already empty.
     */
    public boolean clearError() {
        boolean cleared = false;

        TextView txtError = (TextView)_view.findViewById(R.id.txtError);

        if (null != txtError.getText() && txtError.getText().length() > 0) {
            txtError.setText("");
            cleared = true;

            for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int key = _viewsWithTextWatchers.keyAt(i);

                removeTextWatcher(key, _viewsWithTextWatchers.get(key));
            }
        }

        return cleared;
    }

    /**
     * Installs a watcher carrying the message on both input fields, but only when the message was
     * actually shown, so a watcher never refers to text that isn't on screen.
     */
    public void showTransientError(String message) {
        if (showError(message)) {
            addClearingTextWatcher(R.id.txtSignInAuthId, message);
            addClearingTextWatcher(R.id.txtSignInPassword, message);
        }
    }

    /**
     * Same as above, but the watcher goes on the one field that caused the error.
     */
    public void showTransientError(String message, int fieldID) {
        if (showError(message)) {
            addClearingTextWatcher(fieldID, message);
        }
    }

    /**
     * Acts only if the error area still shows this message: the watcher's entry is forgotten and
     * its removal from the view is posted.
     */
    public void clearTransientError(int key, ErrorClearingTextWatcher watcher, String message) {
        if (clearError(message)) {
            _viewsWithTextWatchers.delete(key);
            removeTextWatcher(key, watcher);
        }
    }

    public boolean validateAuthIdInput() {
        // A field holding only spaces passes, because only null or zero-length text counts as
        // missing.
        boolean hasAuthId = !Strings.isNullOrEmpty(
                ((EditText)_view.findViewById(R.id.txtSignInAuthId)).getText().toString());

        if (!hasAuthId) {
            showTransientError(getResources().getString(R.string.sign_in_error_invalid_user_message), R.id.txtSignInAuthId);
        }

        return hasAuthId;
    }

    public boolean validatePasswordInput() {
        boolean result;
        String password;

        password = getPassword();
        result = (null != password && password.length() > 0);

        if (!result) {
            showTransientError(getResources().getString(R.string.sign_in_error_invalid_password_message), R.id.txtSignInPassword);
        }

        return result;
    }

    /**
     * Touches only the no-internet message: showError leaves an existing error in place, and
     * clearError removes the text only when it is this message.
     */
    public boolean validateNetwork() {
        String noInternetMessage = getResources().getString(R.string.sign_in_alert_no_internet_connection_message);
        boolean hasConnection = _networkUtils.isOnline();

        if (!hasConnection) {
            showError(noInternetMessage);
        } else {
            clearError(noInternetMessage);
        }

        return hasConnection;
    }

    /**
     * Registers the spinner under AuthProgressDialogTag so that onResume and dismissDialog can
     * find it again through the FragmentManager after recreation.
     */
    public void showProgressDialog() {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), AuthProgressDialogTag);
        progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]",
                dialog.toString());
    }

    /**
     * Goes on to cleanupAfterDialog even when no spinner is found, so the handler is detached and
     * the flag is reset in either case.
     */
    public void dismissDialog() {
        AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(AuthProgressDialogTag);

        if (null != dialog) {
            dialog.dismiss();
        } else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }

        cleanupAfterDialog();
    }

    /**
     * Also called from AuthProgressDialog.onCancel, so cancelling the spinner detaches the handler
     * and the sign-in result no longer reaches this fragment.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.txtSignInAuthId);
        restoreTextWatcher(savedInstanceState, R.id.txtSignInPassword);
    }

    /**
     * Only a non-null saved message re-creates a watcher, so a field that had no pending error
     * gets none.
     */
    private void restoreTextWatcher(Bundle savedInstanceState, int item) {
        String msg = savedInstanceState.getString(Integer.toString(item));

        if (null != msg) {
            addClearingTextWatcher(item, msg);
        }
    }

    private void addClearingTextWatcher(int viewId, String msg) {
        EditText txtSignInAuthId = (EditText)_view.findViewById(viewId);
        addClearingTextWatcherToView(txtSignInAuthId, msg);
    }

    private void addClearingTextWatcherToView(EditText textView, String msg) {
        // The new watcher is added to the field at once, while an older watcher for the same view
        // id is removed by a posted action, and the new one then takes its place in
        // _viewsWithTextWatchers.
        final ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, textView.getId(), msg);
        textView.addTextChangedListener(textWatcher);

        ErrorClearingTextWatcher oldWatcher = _viewsWithTextWatchers.get(textView.getId());
        if (null != oldWatcher) {
            removeTextWatcher(textView.getId(), oldWatcher);

            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
                    textView.getId(), msg);
        }

        _viewsWithTextWatchers.put(textView.getId(), textWatcher);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);

        // The removal is posted to the view's queue, so it runs after actions already posted there.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);

                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId, textWatcher.getErrorText());
            }
        });
    }

    /**
     * The link shows only when the setting exists and parses to a URI that has a scheme. Text such
     * as a bare path has no scheme and hides the link, as does a missing setting or a parse
     * failure.
     */
    private void connectWebLink(int viewId, String configLinkKey, View.OnClickListener listener) {
        TextView textView = (TextView) _view.findViewById(viewId);
        String linkText = _settingsService.getString(AuthenticationConfigSectionKey + "/" + configLinkKey);

        if (null != linkText) {
            URI linkURI = null;

            try {
                linkURI = UriUtils.stringToJavaUri(linkText);
            } catch (URISyntaxException e) {
                // linkURI stays null here, so the check below hides the link.
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", linkText);
            }

            if (null == linkURI || null == linkURI.getScheme()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setOnClickListener(listener);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by showProgressDialog, dismissDialog and onResume to find the same spinner fragment.
     */
    private static final String AuthProgressDialogTag = "AuthProgressDialog";
    /**
     * Settings are read as section, slash, key, for example SignInUi/CreateAccountUrl.
     */
    private static final String AuthenticationConfigSectionKey = "SignInUi";
    private static final String CreateAccountUrlKey = "CreateAccountUrl";
    private static final String ForgotPasswordUrlKey = "ForgotPasswordUrl";
}
