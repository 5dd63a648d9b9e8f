/*
 * Opens the app's SQLite database at version 7 through OrmLite, with table configuration read from
 * a raw resource. It refuses to be built more than once per process and registers two custom data
 * persisters on construction. It creates no tables itself. Upgrades go to an UpgradeHelper that
 * Dagger injects after the constructor returns.
 */
package issf.issfnews.android.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import issf.issfnews.android.R;
import issf.issfnews.android.persistence.datatypes.FolioPartType;
import issf.issfnews.android.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "issf.issfnews.android.db";

    /**
     * Counts successful constructions; it is never decremented after a success, so the guard lasts
     * for the whole process.
     */
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject public ApplicationOpenHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION, R.raw.orm_lite_config);
        // For example, the first construction moves the count from 0 to 1 and carries on. A second
        // construction moves it to 2, rolls it back to 1 and throws, so the first instance stays
        // the only one.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
        	throw new IllegalStateException(
                    "Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        // Because of the guard, these registrations run once per process.
        DataPersisterManager.registerDataPersisters(
                FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(
                OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Tables are created on demand by PersistenceManager.createDao.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        // This depends on _upgradeHelper already being set; the injection adapter sets it right
        // after calling the constructor.
        _upgradeHelper.upgradeDatabase(db, oldVersion, newVersion);
    }

}
