/*
 * Library screen activity. onCreate finishes a second instance that was started as a new task on
 * top of an existing one. Otherwise it places an HTML or a native library fragment under the tag
 * libraryFragmentTag, chosen by whether the HTML library asset is available. Sign-in goes to that
 * fragment when it implements ISignInHandler and otherwise to the library model. A null result
 * registers a one-time retry for when the model's current state-changing operation is removed.
 */
package issf.issfnews.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import issf.issfnews.android.auth.AuthProgressDialogFactory;
import issf.issfnews.android.auth.AuthenticationFragment;
import issf.issfnews.android.auth.AuthenticationHandlerFactory;
import issf.issfnews.android.auth.ISignInHandler;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.purchasing.PurchasingActivity;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler
{
  @Inject DeviceUtils                 _deviceUtils;
  @Inject LibraryModel                _libraryModel;
  @Inject ExternalIntentHandler       _externalIntentHandler;
  @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
  @Inject AuthProgressDialogFactory   _authProgressDialogFactory;
  @Inject NetworkUtils                _networkUtils;
  @Inject SettingsService             _settingsService;
  @Inject AssetUtils                  _assetUtils;

  public LibraryActivity()
  {
    super();
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The mask isolates FLAG_ACTIVITY_NEW_TASK so other intent flags don't affect the test, and
    // only an instance that is also not the task root closes itself.
    if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
    {
      DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
      finish();
      return;
    }

    _deviceUtils.setOrientationFromManifestLock(this);
    super.setContentView(R.layout.library_activity);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    // Looking up the tag first reuses a fragment that the fragment manager restored after
    // recreation, so a new fragment is built only when none is found.
    Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

    if (libraryFragment == null)
    {
      // Determine which library to use
      if (isHTMLLibraryEnabled())
      {
        libraryFragment = new HtmlLibraryFragment();
      }
      else
      {
        libraryFragment = new NativeLibraryFragment();
      }
    }

    fragmentTransaction.replace(R.id.library_activity_root, libraryFragment, "libraryFragmentTag");
    fragmentTransaction.commit();
  }

  public void showAuthentication()
  {
    Fragment authDialog = getFragmentManager().findFragmentByTag("authDialog");
    if (authDialog == null)
    {
      authDialog = new AuthenticationFragment();
      ((AuthenticationFragment)authDialog).show(getFragmentManager(), "authDialog");
      // Running the pending transaction at once makes the dialog findable by its tag, so a quick
      // second call sees it and shows no duplicate.
      getFragmentManager().executePendingTransactions();
    }
  }

  public boolean shouldDisableNativeAlert()
  {
    // Native alerts are disabled exactly when the HTML library is in use.
    return isHTMLLibraryEnabled();
  }

  private boolean isHTMLLibraryEnabled()
  {
      return _assetUtils.isHtmlLibraryAvailable();
  }

  @Override
  public SignIn signIn(final String username, final String password)
  {
    Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
    SignIn signInResult;

    // If the library fragment handles sign-in itself, redirect the call to it;
    // otherwise call the libraryModel method
    if (libraryFragment instanceof ISignInHandler)
    {
      signInResult = ((ISignInHandler)libraryFragment).signIn(username, password);
    }
    else
    {
      signInResult = _libraryModel.signIn(username, password);
    }

    if (signInResult == null)
    {
      // Sign-in could not start because another state-changing operation is
      // in progress. Wait until it is removed, then re-make the sign-in request.
      _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler()
      {
        @Override
        public void onDispatch(Object removedStateChangingOperation)
        {
          // The retry runs this method again, so another null result registers a new one-time
          // handler, and the retry's own result is dropped.
          signIn(username, password);
        }
      });
    }

    // While a retry is pending, callers receive null.
    return signInResult;
  }
}
