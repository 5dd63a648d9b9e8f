/*
 * Checks that the app, restarted over what an older viewer left, migrates all three leftovers: a
 * version 1 database, an older viewer version in its preferences and a hidden ".library" folder.
 * The test first waits for the start Robolectric already ran to finish its cleanup. It then
 * rewinds the upgrade preferences, builds the old tables and rows by hand with raw SQL, and calls
 * onCreate again. Finally it reads the folios back through the library model and checks what the
 * migration derived for a downloaded free folio and for a bought one that was never downloaded.
 */
package issf.issfnews.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import issf.issfnews.android.TestApp;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.collection.SignalingMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data an older viewer left (a database of schema version 1, its preferences and its
 * hidden folders) is migrated when the app starts over it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest
{
    /** The tables as schema version 1 had them: the columns UpgradeHelper copies or adds to. */
    private static final String[] VERSION_1_TABLES = {
        "CREATE TABLE `folio` (`id` VARCHAR , `productId` VARCHAR , `issueId` VARCHAR , `magazineTitle` VARCHAR , `folioNumber` VARCHAR , `description` TEXT , `date` VARCHAR , `filter` VARCHAR , `subpath` VARCHAR , `price` VARCHAR , `isFree` SMALLINT , `entitlementType` VARCHAR , `subscriberId` VARCHAR , `subscriberType` VARCHAR , `hasSections` SMALLINT , `isViewable` SMALLINT , `isRightBinding` SMALLINT , `orientation` VARCHAR , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `downloadSize` BIGINT , `folioScrollPosition` BLOB , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localRoot` BLOB , `localStorageId` VARCHAR , PRIMARY KEY (`localStorageId`) );",
        "CREATE TABLE `article` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`id`) );"
    };

    @Test
    public void olderDatabaseAndPreferencesAreMigratedWhenTheAppStarts() throws Exception
    {
        // The application Robolectric built has already run onCreate once, and its upgrade work
        // may still be running, so the test waits for the flag that work sets before rewriting the
        // preferences it reads.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences upgradePrefs = app.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        TestApp.waitUntil(() -> upgradePrefs.contains("cleanUpLegacyFoliosDone"));

        // What viewer 31.2 left: its version, a hidden folio folder, and a database of version 1
        // with a downloaded free folio (and its article) and a bought one not downloaded.
        upgradePrefs.edit().putString("oldViewerVersion", "31.2.0").remove("cleanUpLegacyFoliosDone").commit();
        // The migration must delete this hidden folder, which the test checks by waiting until it
        // is gone.
        File legacyFolios = new File(app.getExternalFilesDir(null), ".library");
        assertTrue(legacyFolios.mkdirs());
        // These folders are never created on disk; only their File objects are serialized into the
        // localRoot blobs, so the test can compare the roots the migration reads back.
        File downloadedRoot = new File(app.getFilesDir(), "f1");
        File listedRoot = new File(app.getFilesDir(), "f2");
        // The file carries the app's own database name, so the restarted app opens it; the
        // assertion ensures the version 1 tables written below are the only schema in it.
        File database = app.getDatabasePath("issf.issfnews.android.db");
        assertFalse("nothing opened the database yet", database.exists());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        for (String table : VERSION_1_TABLES)
        {
            db.execSQL(table);
        }
        // currentServerVersion is fixed at 1 in the SQL; the nine placeholders take
        // localStorageId, id, isFree, entitlementType, price, installedVersion, isInstalled,
        // isViewable and localRoot, in that order.
        String folioRow = "INSERT INTO `folio` (`localStorageId`, `id`, `isFree`, `entitlementType`, `price`, `currentServerVersion`, `installedVersion`, `isInstalled`, `isViewable`, `localRoot`) VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?)";
        // Row f1 is free, with no entitlement or price, installed at version 1 (equal to the
        // server version) and viewable; it must come out viewable, with entitlement "free", volume
        // "internal" and its stored root.
        db.execSQL(folioRow, new Object[] {"f1", "downloaded", 1, null, null, 1, 1, 1, serialized(downloadedRoot)});
        // Row f2 is paid ("receipt", "$1.99"), with installedVersion -1, and is neither installed
        // nor viewable; it must come out with no entitlement type or volume, a root other than the
        // stored one, and downloadable.
        db.execSQL(folioRow, new Object[] {"f2", "bought", 0, "receipt", "$1.99", -1, 0, 0, serialized(listedRoot)});
        // One installed article of f1 at index 0; after migration it must hang under its folio
        // with its title and installed state kept, and not be trusted content.
        db.execSQL("INSERT INTO `article` (`localStorageId`, `id`, `folioId`, `index`, `title`, `currentServerVersion`, `installedVersion`, `isInstalled`) VALUES (?, ?, ?, 0, ?, 1, 1, 1)",
                new Object[] {"a1", "cover", "f1", "Cover"});
        // A new SQLite file reports user version 0; setting 1 makes the app read this file as
        // schema version 1 when it opens it.
        db.setVersion(1);
        db.close();

        // The app starts again over that data, and its library loads the stored folios (no
        // library update: the folios must come from the database).
        app.onCreate();
        SignalingMap<String, Folio> folios = TestApp.get(LibraryModel.class).getFolios();

        // The recorded 31.2.0 is replaced by the current viewer version once the upgrade has run.
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs.getString("oldViewerVersion", null));
        TestApp.waitUntil(() -> !legacyFolios.exists());

        Folio downloaded = folios.get("downloaded");
        assertTrue(downloaded.isViewable());
        assertEquals("free", downloaded.getDownloadEntitlementType());
        assertEquals("internal", downloaded.getVolumeId());
        assertEquals(downloadedRoot, downloaded.getRoot());
        Article cover = downloaded.getArticles().get(0);
        assertEquals("Cover", cover.getTitle());
        assertTrue(cover.isInstalled());
        assertFalse(cover.isTrustedContent());

        Folio bought = folios.get("bought");
        assertNull(bought.getDownloadEntitlementType());
        assertNull(bought.getVolumeId());
        // The stored root of a folio that was never installed is not kept; it gets another root.
        assertNotEquals(listedRoot, bought.getRoot());
        assertTrue(bought.canDownload());
    }

    /**
     * Writes the object with Java serialization, the form in which the version 1 tables keep File
     * values in their BLOB columns.
     */
    private static byte[] serialized(Object object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the stream's buffered block data; read before that, the byte array could
        // be incomplete.
        out.close();
        return bytes.toByteArray();
    }
}
