/*
 * Checks that once the HTML library sample is installed, building the library activity puts an
 * HtmlLibraryFragment under the library fragment tag. That fragment's web view loads the bundled
 * index page and exposes a LibraryApiMediator to its scripts under the bridge name. The sample is
 * installed before the activity is built, so setup already sees it.
 */
package issf.issfnews.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import issf.issfnews.android.HtmlLibraryFragment;
import issf.issfnews.android.HtmlLibrarySample;
import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.jsapi.LibraryApiMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryTest
{
    @Test
    public void publishersPageReplacesTheNativeLibrary() throws Exception
    {
        HtmlLibrarySample.install(RuntimeEnvironment.getApplication());

        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        Fragment library = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        assertTrue(library instanceof HtmlLibraryFragment);
        // The fragment's view is cast to HtmlLibraryView so that Robolectric's web view shadow can
        // report the last loaded URL and the registered JavaScript interfaces.
        ShadowWebView page = shadowOf((HtmlLibraryView) library.getView());
        assertEquals("file:///android_asset/library/index.html", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("_adobedps_native_bridge") instanceof LibraryApiMediator);
    }
}
