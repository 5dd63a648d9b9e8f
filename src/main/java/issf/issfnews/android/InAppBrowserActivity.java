/*
 * Activity that shows one InAppBrowserFragment in its root layout under the tag browser_fragment.
 * When it is recreated, it restores the fragment reference from the saved state and adds a new
 * fragment only if none comes back.
 */
package issf.issfnews.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import issf.issfnews.android.utils.DpsFragmentActivity;
import issf.issfnews.android.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity
{

  private Fragment _fragment = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.in_app_browser_activity);

    if (savedInstanceState == null)
    {
      addFragment();
    }
    else
    {
      // A null result, for example when nothing was stored under the key, falls through to adding
      // a fresh fragment.
      _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
      if (_fragment == null)
      {
        addFragment();
      }
    }
  }

  private void addFragment()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    _fragment = new InAppBrowserFragment();
    // Retaining the instance keeps the same fragment object across configuration changes instead
    // of rebuilding it.
    _fragment.setRetainInstance(true);
    fragmentTransaction.add(R.id.in_app_browser_activity_root, _fragment, "browser_fragment");
    fragmentTransaction.commit();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (_fragment != null)
    {
      // Storing the reference under the same key lets onCreate recover it instead of adding a
      // duplicate fragment.
      getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
    }
  }
}
