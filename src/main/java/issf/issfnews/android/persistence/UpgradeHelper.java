/*
 * Runs the app's upgrade steps for both the viewer and its SQLite store. upgradeViewer compares
 * the viewer version stored in the "UpgradePrefs" preferences with the current one, queues
 * entitlement re-registration or authentication for older versions, and then records the current
 * version. It also starts one-time file cleanups on the BackgroundExecutor, each guarded by a
 * boolean flag in the same preferences. upgradeDatabase moves the schema forward through
 * cumulative version checks. The asset marker "cleanDataOnFirstUpgrade" links the two: when it is
 * present, upgradeViewer wipes the stored files and upgradeDatabase drops the content tables.
 */
package issf.issfnews.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.SharedPreferencesFactory;
import issf.issfnews.android.utils.Version;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Instantiates a new Upgrade helper.
     */
    public UpgradeHelper() {}

    /**
     * Upgrade viewer.
     */
    public void upgradeViewer() {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        // Yields 0.0.0 when no version has been stored yet.
        Version oldVersion = getOldVersion();

        // Remove the legacy hidden data folders once
        cleanUpLegacyViewerFoliosIfNeeded();

        boolean deleteCacheData = false;
        // a marker file in the library assets requests clearing old data on the first upgrade
        try {
            // If listing the assets throws IOException, deleteCacheData stays false and no wipe
            // happens.
            List<String> libraries = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
            deleteCacheData = libraries.contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {}
        if (deleteCacheData) {
            // the matching database records are dropped in upgradeDatabase under the same flag
            cleanUpAbrilFoliosIfNeeded();
        }
        // Example: stored 31.2 queues both calls; stored 31.3 queues only queueAuthenticate; an
        // equal version skips everything, including setCurrentVersion.
        if (!oldVersion.equals(currentVersion)) {
            // A stored 0.0.0 skips the entitlement calls unless an entitlementTicket preference
            // exists.
            if (!oldVersion.equals(new Version(0, 0, 0)) || oldPreferencesFound()) {
                if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                    _entitlementService.queueReregisterDevice();
                }
                if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                    _entitlementService.queueAuthenticate();
                }
            }
            // Stored even when nothing was queued, so each version change triggers these checks
            // only once.
            setCurrentVersion();
        }
    }

    /**
     * Upgrade database.
     *
     * @param db         the db
     * @param oldVersion the old version
     * @param newVersion the new version
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are cumulative, not exclusive: oldVersion 3 runs the <4, <5 and <6 blocks in
        // that order, and oldVersion 1 runs all of them.
        if (oldVersion < 2) {
            // Each table step is guarded by tableExists, so a table that is absent is simply
            // skipped.
            if (tableExists(db, "article")) {
                // The table is rebuilt through a temp copy with `localStorageId` as the primary
                // key; the copy uses SELECT *, so the old table's columns must match this list in
                // count and order.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // IF EXISTS keeps this from failing when the table was never created.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
        if (oldVersion < 3) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }
        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Only rows with installedVersion > -1 are set: isFree 1 gives 'free', isFree 0
                // copies entitlementType, and any other value (including NULL) gives NULL; all
                // other rows keep NULL.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }
        if (oldVersion < 5) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }
        if (oldVersion < 6) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Each UPDATE must follow the ALTER that adds its column.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;"); // all existing folios are persistable
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;"); // non-downloaded folios should have localRoot set to null
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;"); // existing downloaded folios live on the internal volume
            }
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;"); // all existing articles are persistable
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;"); // all existing sections are persistable
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;"); // all existing otherfolioparts are persistable
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // the flag to clear old data on the first upgrade lives in the library assets folder
        boolean deleteCacheData = false;
        try {
            // Same asset check as in upgradeViewer, done again here because upgradeDatabase
            // receives no state from it.
            List<String> libraries = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
            deleteCacheData = libraries.contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {}
        // Runs after the migration blocks, so with the marker and oldVersion 5, the <6 block
        // alters the tables and then they are dropped; nothing here recreates them.
        if (oldVersion < 7 && deleteCacheData) {
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }

    private boolean oldPreferencesFound() {
        // True only when a non-null entitlementTicket string is stored in "EntitlementPrefs".
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        return prefs.getString("entitlementTicket", null) != null;
    }

    private Version getOldVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // A missing key gives "0.0.0", which upgradeViewer treats as no stored version.
        String oldVersionString = prefs.getString(KEY_OLD_VIEWER_VERSION, "0.0.0");
        return Version.fromString(oldVersionString);
    }

    private void setCurrentVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_OLD_VIEWER_VERSION, MainApplication.VIEWER_VERSION.toString());
        // apply() writes to disk asynchronously and reports no failure, unlike commit().
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean exists = false;
        // The name is passed as a bound argument; a count above zero means sqlite_master holds an
        // entry with that name.
        Cursor tableExistenceCursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        // The cursor is closed before returning; a null cursor counts as "does not exist".
        if (tableExistenceCursor != null) {
            if (tableExistenceCursor.getCount() > 0) {
                exists = true;
            }
            tableExistenceCursor.close();
        }
        return exists;
    }

    /**
     * Deletes the dot-prefixed folders ".library", ".previews" and ".temp" under the app's
     * external files directory, then marks the job done.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalLibraryRoot = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] folderNames = new String[]{"." + FOLIO_FOLDER, "." + PREVIEW_FILE_FOLDER, "." + TEMP_FOLDER};
            for (String folderName : folderNames) {
                File folio = _fileUtils.createFile(externalLibraryRoot, folderName);
                // Only existing directories are removed; a missing folder or a plain file of that
                // name is left alone.
                if (folio.exists() && folio.isDirectory()) {
                    _fileUtils.recursiveDelete(folio, null);
                }
            }
            Editor editor = prefs.edit();
            // Set after the loop, so the flag means that every folder was checked.
            editor.putBoolean(KEY_REMOVED_LEGACY, true);// Create a flag so we don't do this check *every* startup.
            editor.apply();
        }
    };

    /**
     * The flag is read on the calling thread, but the deletion runs on the executor.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean removedLegacy = prefs.getBoolean(KEY_REMOVED_LEGACY, false);// Default, false == not done
        if (!removedLegacy) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Unlike the legacy cleanup, this one deletes the whole external files directory and the whole
     * cache directory, not just selected subfolders.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalLibraryRoot = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            _fileUtils.recursiveDelete(externalLibraryRoot, null);
            _fileUtils.recursiveDelete(cacheDir, null);// Delete the cache too.
            Editor editor = prefs.edit();
            editor.putBoolean(KEY_REMOVED_ABRIL, true);// Create a flag so we don't do this check *every* startup.
            editor.apply();
        }
    };

    /**
     * Same guard pattern as cleanUpLegacyViewerFoliosIfNeeded, with its own flag; it is called
     * only when the asset marker is present.
     */
    protected void cleanUpAbrilFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean removedAbril = prefs.getBoolean(KEY_REMOVED_ABRIL, false);// Default, false == not done
        if (!removedAbril) {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }

    /**
     * All three keys live in the "UpgradePrefs" preferences file.
     */
    private static final String KEY_OLD_VIEWER_VERSION = "oldViewerVersion";
    private static final String KEY_REMOVED_LEGACY = "cleanUpLegacyFoliosDone";
    private static final String KEY_REMOVED_ABRIL = "cleanUpAbrilFoliosDone";
    /**
     * Used only with a "." prefix, for the hidden folders the legacy cleanup removes.
     */
    private static final String FOLIO_FOLDER = "library";
    private static final String TEMP_FOLDER = "temp";
    private static final String PREVIEW_FILE_FOLDER = "previews";
}
