/*
 * Shows a cancelable, indeterminate sign-in spinner and, when the user cancels it, tells its
 * owning AuthenticationFragment to detach its handler and reset its progress state.
 */
package issf.issfnews.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import issf.issfnews.android.R;

@SuppressWarnings("UnusedDeclaration")
public class AuthProgressDialog extends DialogFragment {
    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.sign_in_spinner_text));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Relies on setAuthFragment having been called first; a recreated instance starts with a
        // null owner until AuthenticationFragment.onResume sets it again.
        _fragment.cleanupAfterDialog();
    }

    public void setAuthFragment(AuthenticationFragment fragment) {
        _fragment = fragment;
    }
}
