/*
 * Drives the storage location choice in the settings screen through Robolectric, using a shadowed
 * context that can report a second external files dir as a mounted storage card. The tests reach
 * settings either from the library menu or directly. They tap the storage preference to open the
 * selector dialog, then check which rows it offers, that a chosen card is stored and shown, and
 * that new folios are rooted on it. A card removal is simulated by clearing the card and firing
 * the storage signal. The test then waits on the background executor before idling the main
 * looper.
 */
package issf.issfnews.android.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.R;
import issf.issfnews.android.TestApp;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The storage location selector, reached from the library's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.ShadowContextImplWithCard.class)
public class SettingsActivityTest
{
    /**
     * Robolectric gives an app one external files dir; this adds a storage card's as the second.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextImplWithCard extends ShadowContextImpl
    {
        /**
         * The field is static so the tests can set it from outside the shadow instance. Null means
         * no card, and removeCard resets it after each test.
         */
        static File _card = null;

        @Implementation
        protected File[] getExternalFilesDirs(String type)
        {
            File primary = getExternalFilesDir(type);
            // The primary dir always comes first, so location 0 is internal storage and the card,
            // when set, is location 1, which is how the tests index getLocations().
            return _card == null ? new File[] { primary } : new File[] { primary, _card };
        }
    }

    @After
    public void removeCard()
    {
        // Clearing the card here keeps a card set by one test from showing up in the next, such as
        // the test that expects only internal storage.
        ShadowContextImplWithCard._card = null;
    }

    @Test
    public void chosenStorageCardIsKeptAndNewFoliosGoThere() throws Exception
    {
        // The card is set up before any activity is built, so it is already there the first time
        // the locations are read.
        ShadowContextImplWithCard._card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(ShadowContextImplWithCard._card, Environment.MEDIA_MOUNTED);

        // The user opens the settings from the library's menu.
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Runs the work that the activity's startup posted to the main looper before the options
        // menu is used.
        ShadowLooper.idleMainLooper();
        shadowOf(library).getOptionsMenu().performIdentifierAction(R.id.show_settings, 0);
        // The menu action only starts an intent. Robolectric records it instead of launching it,
        // so the settings activity is built from that intent by hand.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference storage = fragment.findPreference(settings.getString(R.string.settings_storage_location_key));
        // Before any choice is made, the storage summary names internal storage.
        assertEquals(settings.getString(R.string.settings_storage_location_internal), storage.getSummary());

        // A tap on the storage entry opens the selector: internal storage (chosen so far) and the card.
        ListView rows = openStorageSelector(settings);
        StorageUtils storageUtils = TestApp.get(StorageUtils.class);
        List<StorageLocation> locations = storageUtils.getLocations();
        // rowOf waits until the selector's rows are laid out. Internal storage, location 0, is
        // checked as the current choice.
        int internalRow = rowOf(rows, locations.get(0));
        assertTrue(((RadioButton) rows.getChildAt(internalRow).findViewById(R.id.radioButton)).isChecked());
        // Tapping the row of location 1, the card, chooses it.
        tap(rows, rowOf(rows, locations.get(1)));

        // The choice is kept and shown, and a new folio's content goes to the card.
        assertNull(settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag"));
        // The volume id stored by the tap maps back to the card's location.
        assertEquals(locations.get(1), storageUtils.getLocation(storageUtils.getSelectedLocationVolumeId()));
        assertTrue(String.valueOf(storage.getSummary()).startsWith("SD card"));
        Folio folio = TestApp.get(FolioFactory.class).createFolio(new FolioDescriptor());
        // A folio created after the choice has its root directly inside the card's dir.
        assertEquals(ShadowContextImplWithCard._card, folio.getRoot().getParentFile());
    }

    @Test
    public void withOnlyInternalStorageThereIsNothingToChoose()
    {
        // Built with no card, the storage preference is left out of the screen, while other
        // preferences such as analytics remain.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNull(fragment.findPreference(settings.getString(R.string.settings_storage_location_key)));
        assertNotNull(fragment.findPreference(settings.getString(R.string.settings_analytics_enabled_key)));
    }

    @Test
    public void aRemovedCardLeavesTheOpenSelectorOnlyOnceTheListIsTold() throws Exception
    {
        ShadowContextImplWithCard._card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(ShadowContextImplWithCard._card, Environment.MEDIA_MOUNTED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = openStorageSelector(settings);
        StorageUtils storageUtils = TestApp.get(StorageUtils.class);
        // Waits until the card's row is shown, so the list starts with two rows.
        rowOf(rows, storageUtils.getLocations().get(1));

        // The card goes away: the storage signal fires and the locations are read again in the
        // background; the list changes only once the UI thread runs what that read handed it.
        Field instance = BackgroundExecutor.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        ThreadPoolExecutor background = (ThreadPoolExecutor) instance.get(TestApp.get(BackgroundExecutor.class));
        // The completed count before the change, used to tell when the reread has run.
        long done = background.getCompletedTaskCount();
        ShadowContextImplWithCard._card = null;
        // Setting the selected volume id to its own value fires the storage signal while leaving
        // the choice as it was.
        storageUtils.setSelectedLocationVolumeId(storageUtils.getSelectedLocationVolumeId());
        // Polls every 50 ms, up to 600 times (30 seconds), until at least one more task has
        // completed and none is active. On timeout the loop just ends and the asserts below decide
        // the result.
        for (int wait = 0; wait < 600 && (background.getCompletedTaskCount() == done || background.getActiveCount() > 0); wait++)
        {
            Thread.sleep(50);
        }
        // The reread is done, but its result still waits on the main looper, so the list keeps
        // both rows until the looper runs.
        assertEquals(2, rows.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getAdapter().getCount());
    }

    /**
     * Taps the settings' storage entry and returns the list of the selector it opens.
     */
    private static ListView openStorageSelector(SettingsActivity settings) throws InterruptedException
    {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference storage = fragment.findPreference(settings.getString(R.string.settings_storage_location_key));
        ListView preferences = (ListView) fragment.getView().findViewById(android.R.id.list);
        tap(preferences, rowOf(preferences, storage));
        StorageSelectorFragment selector = (StorageSelectorFragment) settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
        // The selector is a dialog whose custom area holds the list as its first child.
        return (ListView) ((ViewGroup) selector.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * The position of the row showing the item, once the list shows it.
     */
    private static int rowOf(ListView list, Object item) throws InterruptedException
    {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper on each
        // round so that posted adapter updates reach the list.
        for (int wait = 0; wait < 100; wait++)
        {
            ShadowLooper.idleMainLooper();
            // Only positions below the child count are checked, so the item must be among the rows
            // laid out from the top.
            for (int position = 0; position < list.getChildCount(); position++)
            {
                if (item.equals(list.getItemAtPosition(position)))
                {
                    return position;
                }
            }
            Thread.sleep(50);
        }
        // Reached after about 5 seconds without a match, failing the test with the item's text.
        throw new AssertionError("No row shows " + item);
    }

    private static void tap(ListView list, int position)
    {
        // Checked so that a tap on a disabled row fails here instead of later.
        assertTrue(list.getAdapter().isEnabled(position));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Runs what the click posted to the main looper, such as closing the dialog, before the
        // caller checks the result.
        ShadowLooper.idleMainLooper();
    }
}
