/*
 * An operation that archives a folio and records itself in an ORMLite table while it runs. doWork
 * first writes the archive row, tells the download and media playback managers about the folio,
 * and resets it. When the content viewer setting is on and no user is signed in, it also drops the
 * folio from the library and deletes the folio's row. triggerCompletion deletes the archive row
 * unless the operation failed non-terminally and was not forced. The full folio is loaded from its
 * own table on the first _getFolio call, guarded by a flag that setFolio also sets.
 */
package issf.issfnews.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.exceptions.OperationException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.persistence.Persistable;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive
        extends Operation<Void>
        implements Persistable {

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *                  INJECTABLES
     * * * * * * * * * * * * * * * * * * * * * * * * */

    @Inject
    BackgroundExecutor _executor;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;

    /**
     * Static, so one instance serves every FolioArchive; the static injection sets it, and it must
     * be present before getDao first runs.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             LOCAL FIELD PROPERTIES
     * * * * * * * * * * * * * * * * * * * * * * * * */


    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Tells _getFolio whether _folio already holds the full folio. A new object starts false, and
     * setFolio sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *        PERSISTENCE METHODS AND FIELDS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private static Dao<FolioArchive, String> _dao = null;

    /**
     * Serialises createOrUpdate and delete on this archive's row.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets this it stays true, so later persist calls write nothing and cannot
     * bring back the deleted row.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * A convenience getter method for the Dao
     *
     * @return The Dao associated with instances of {@link FolioArchive}
     * @throws SQLException
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException {
        // The Dao is created on the first call and shared by every instance afterwards.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *               LIFECYCLE METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */

    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // an archive restored in the paused state is resumed right away
        if (getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    public void setFolio(Folio folio) {
        _folio = folio;
        // Marking the folio as loaded stops _getFolio from querying it again; the folio also
        // becomes the owner of this operation.
        _haveLoadedFolio.set(true);

        setOwner(folio);
    }


    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *                 IO METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    public void persist()
            throws SQLException {
        if (!_unpersisted.get()) {

            // The _getFolio call in this log line may load the folio from the database before the
            // row is written.
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());

            synchronized (_persistenceLock) {
                // createOrUpdate inserts the row when its id is new and updates it otherwise.
                getDao().createOrUpdate(this);
            }
        }
    }

	public void unpersist() throws SQLException {
		// getAndSet lets only the first caller delete. Later unpersist and persist calls do
		// nothing, even if this delete throws.
		if (!_unpersisted.getAndSet(true)) {
			synchronized(_persistenceLock) {
				getDao().delete(this);
			}
		}
	}

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *              OPERATION METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    protected Folio _getFolio() {
        // Locking on the flag object stops two threads from loading the folio at the same time.
        synchronized (_haveLoadedFolio) {
            // The flag is set before the query; a failed load clears it again so a later call
            // retries, and _folio stays the id-only object until then.
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao()
                                  .queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e) {
                    _haveLoadedFolio.set(false);
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork()
            throws Throwable {
        // The row is written before any other step, so a failure in a later step leaves the
        // archive stored.
        persist();
        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);
        // Only with the content viewer setting on and no authenticated user is the folio removed
        // from the library. Its row is then deleted and the library model saved.
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);
            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean force)
            throws OperationException {
        // The superclass runs first, so getState below reads the state it leaves behind.
        super.triggerCompletion(force);
        // a failed archive that is not terminally failed stays persisted
        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            }
            catch (SQLException e) {
                // The error is logged and swallowed, so completion still finishes.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }

    }
}
