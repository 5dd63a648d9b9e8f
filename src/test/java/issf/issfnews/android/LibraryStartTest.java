/*
 * Launching the app with the stub server up and wifi set opens the native library: the fragment
 * tagged libraryFragmentTag is a NativeLibraryFragment, the grid view is a shown CoverGridView,
 * and the options menu offers sign in, settings and about.
 */
package issf.issfnews.android;

import android.app.Activity;
import android.view.Menu;

import issf.issfnews.android.library.CoverGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts and its launcher shows the native library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest
{
    @Before
    public void setUp() throws Exception
    {
        // The server's return value is not kept, since this test reads none of its requests.
        StubServer.start();
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    @Test
    public void launcherShowsTheNativeLibraryWithItsCoverGridAndMenu() throws Exception
    {
        final Activity activity = AppDriver.launch();

        assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);
        assertTrue(activity.findViewById(R.id.native_folio_grid_ref) instanceof CoverGridView);
        assertTrue(activity.findViewById(R.id.native_folio_grid_ref).isShown());
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // Nobody is signed in at launch, so the item's title is the sign_in string.
        assertEquals(activity.getString(R.string.sign_in), menu.findItem(R.id.sign_in_menu_button).getTitle());
        assertTrue(menu.findItem(R.id.show_settings).isVisible());
        assertTrue(menu.findItem(R.id.library_menu_about).isVisible());
    }
}
