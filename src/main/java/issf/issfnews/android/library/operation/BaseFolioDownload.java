/*
 * Downloads one folio section by section as a pausable, cancelable operation, with subclasses
 * picking the sections and running each section download. doWork checks the network and
 * compatibility and queues every section, then loops. On each pass preDownload checks quota,
 * entitlement, format version and free space and applies the manifest and metadata, processQueue
 * keeps one section download active, and the loop waits on _workLock until a section's done
 * handler, resume or cancel wakes it. Signal handlers fold section bytes into the folio progress
 * and record section errors for checkForFailure. The row and its serialized queues go through the
 * subclass DAO on the background executor and are read back lazily.
 */
package issf.issfnews.android.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.distribution.EntitlementVerificationResponse;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.operation.exceptions.FolioDownloadException;
import issf.issfnews.android.library.operation.exceptions.ManifestRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.MetadataRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.NetworkUnavailableException;
import issf.issfnews.android.library.operation.exceptions.OperationException;
import issf.issfnews.android.library.operation.exceptions.SectionDownloadException;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.persistence.Persistable;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.AlertUtils;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.NotificationHelper;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct
{
    /**
     * Static, so it is set once for the class through the static injection, not once per download.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    TrackerService _trackerService;
    @Inject
    DistributionService _distributionService;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Stored as the folioId foreign column; after a database load ORMLite fills only the folio's
     * id, which is why the code reads it through _getFolio.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Starts false, so an object built by a database load refreshes its folio on first use;
     * setFolio sets it to true, so a folio passed in is used as given.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Base64 text of the section queue followed by the active set, written by persist and read
     * once by loadSerializedPersistenceData.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Ordered by the natural ordering of Section, so poll in processQueue returns the first
     * section in that order rather than the first one added; duplicates are kept.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one, so at most one section downloads at a time; processQueue adds only while it is
     * empty, since add on a full ArrayBlockingQueue throws IllegalStateException.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);

    /**
     * Last progress snapshot seen for each watched section download; _progressHandler subtracts it
     * to get the bytes added since the previous report.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Pending section or network error, persisted with the row: set by _doneHandler and
     * _networkChangedHandler, rethrown by checkForFailure and cleared by resume.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    /**
     * Monitor that the work loop in doWork waits on; doMoreWork and cancel notify it.
     */
    private final Object _workLock = new Object();
    /**
     * Keeps the DAO write in persist and the delete in unpersist from running at the same time.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets it, persist does nothing, so a deleted row is not written back; nothing
     * in this class clears it.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Set by preDownloadExtra and cleared by resume, so every resume runs the pre-download checks
     * again before sections continue.
     */
    protected boolean _preDownloadComplete = false;
    /**
     * Set by preDownload; postDownload reads its downloadCompleteNonce after the work loop ends.
     */
    protected EntitlementVerificationResponse _entitlementResponse;

    /**
     * Held only during doWork; it stays null until the first acquire.
     */
    private WifiManager.WifiLock _wifiLock = null;
    /**
     * Guards the setting of _executionException in _doneHandler and its check in checkForFailure.
     */
    private final Object _exceptionLock = new Object();

    public BaseFolioDownload()
    {
        super(true);

        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // a download restored in the cancelled state is reset and completed again
        if(this.getState().equals(OperationState.CANCELLED))
        {
            // The reset and forced completion run on the background executor, so postConstruct
            // returns before they finish and any OperationException is only logged.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    _getFolio().reset(_key);
                    try
                    {
                        // Forcing completion makes triggerCompletion unpersist the row whatever
                        // the state, so the cancelled download's row is deleted.
                        BaseFolioDownload.this.triggerCompletion(true);
                    }
                    catch(OperationException e)
                    {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }

                }

            });
        }

    }

    /**
     * Used when the folio is already loaded: the flag stops _getFolio from querying it again, and
     * the folio becomes the operation's owner.
     */
    public void setFolio(Folio folio)
    {
        _folio = folio;
        _haveLoadedFolio.set(true);

        this.setOwner(_folio);
    }

    /**
     * Subclass DAO for this row, keyed by String; persist and unpersist pass this object to it
     * cast to T, so T is expected to be the subclass's own type.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    @Override
    public FolioDownloadProgress getProgress()
    {
        // Progress is built by resetProgress on first request; holding _progressLock keeps two
        // first callers from both building it.
        synchronized(_progressLock)
        {
            if(super.getProgress() == null)
            {
                resetProgress();
            }

            return super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable
    {
        try
        {
            // Registers this download with the download manager before any check, so it is
            // monitored even when a check below throws.
            _downloadManager.monitor(this);

            synchronized(_isFailureTerminalLock)
            {
                // Cleared at the start of each run, so a terminal flag left by an earlier run does
                // not decide what triggerCompletion does after this one.
                _isFailureTerminal = false;
            }

            // The Wi-Fi lock and network monitoring are undone in the finally block on every exit
            // path; while monitoring, the handler may pause the download when the network turns
            // metered.
            acquireWifiLock();
            _networkUtils.monitorNetworkState();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            // An offline start fails at once, before anything is persisted or queued.
            if(!_networkUtils.isOnline())
            {
                throw new NetworkUnavailableException();
            }

            // Null means setFolio was never called or the database lookup in _getFolio found no
            // row.
            if(_getFolio() == null)
            {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if(!_getFolio().isCompatible())
            {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // Only queues a write of the row on the executor; the run does not wait for it.
            persist();

            checkForInterruption(false);

            // Records the server version being downloaded as the installed version before any
            // content arrives.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            // A folio that already has a volume id keeps it, so a resumed download continues on
            // the same storage location; otherwise the currently selected location is stored.
            if(_getFolio().getVolumeId() == null)
            {
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            // start time for the total download time log
            long totalDownloadTime = System.currentTimeMillis();

            // nothing queued or active yet, so queue every section of the folio
            if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
            {
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // With pre-download done, an empty queue and one active section, the loop keeps
            // waiting until that section's done handler removes it; it ends only when nothing is
            // queued or active.
            while(!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0)
            {
                // Retries pre-download on each pass until it completes, which covers a pause
                // during an earlier attempt.
                preDownloadIfNecessary();

                if(_preDownloadComplete)
                {
                    try
                    {
                        // Starts or resumes at most one section; a pause inside it is swallowed,
                        // so the wait below and the checks after it decide what happens next.
                        processQueue();
                    }
                    catch(Operation.PausedException e)
                    {
                        //paused while processing the queue, keep looping
                    }
                }

                // Waits only while pre-download is unfinished (it was paused) or a section is
                // running, and no section error is pending; otherwise the loop goes straight to
                // its next pass.
                synchronized(_workLock)
                {
                    if(_executionException == null && (!_preDownloadComplete || !_getActiveSections().isEmpty()))
                    {
                        // Woken by doMoreWork from the done handler or resume, or by notifyAll in
                        // cancel; any wakeup just runs the loop's checks again.
                        _workLock.wait();
                    }
                }

                checkForInterruption();
                // Throws a pending section or network error after pausing, so the run leaves the
                // loop through the catch below.
                checkForFailure();
            }

            // Reached only when pre-download finished and no section is queued or active.
            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - totalDownloadTime));
        }
        catch(Throwable e)
        {
            // Shows a user-facing alert when the error carries one, then rethrows the same error
            // so the operation framework sees the real cause.
            handleDownloadException(e);
            throw e;
        }
        finally
        {
            // Runs on success and on failure, so the Wi-Fi lock and the network listener never
            // outlive a run.
            releaseWifiLock();

            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    private void preDownloadIfNecessary()
            throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException
    {
        if(!_preDownloadComplete)
        {
            try
            {
                // A pause leaves _preDownloadComplete false, so the next pass of the work loop
                // calls preDownload again.
                preDownload();
            }
            catch(Operation.PausedException e)
            {
                //pre-download was paused, do nothing!
            }
        }
    }

    /**
     * Shows an alert only for a ViewerException with a user-facing message, while the current
     * activity is a LibraryActivity that allows native alerts; other errors show nothing.
     */
    private void handleDownloadException(final Throwable error)
    {
        if(error instanceof ViewerException)
        {
            final ViewerException viewerException = (ViewerException) error;
            if(viewerException.getUserFacingErrorMessage() != null)
            {
                try
                {
                    Activity activity = MainApplication.getCurrentActivity();
                    if(activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert())
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    String userFacingError = viewerException.getUserFacingErrorMessage();
                                    AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                    // Without a builder no dialog is shown.
                                    if(builder == null)
                                        return;
                                    builder.setMessage(userFacingError);
                                    builder.setNegativeButton(R.string.close_text, null);
                                    final AlertDialog dialog = builder.create();

                                    // The current activity is read again on the UI thread because
                                    // it may have changed between posting and running; the dialog
                                    // shows only if it is still a LibraryActivity.
                                    Activity activity = MainApplication.getCurrentActivity();
                                    if(activity instanceof LibraryActivity)
                                    {
                                        dialog.show();
                                    }
                                }
                                catch(Throwable alertCreationThrowable)
                                {
                                    // silently fail and do not add any logging because the original problem is what is important
                                    // not that we were not able to display an alert dialog
                                }
                            }
                        });
                    }
                }
                catch(Throwable alertCreationThrowable)
                {
                    // silently fail and do not add any logging because the original problem is what is important
                    // not that we were not able to display an alert dialog
                }
            }
        }
    }

    @Override
    public boolean cancel()
    {
        boolean cancelled = false;
        // Section downloads are cancelled only when this operation's own cancel succeeded.
        if(super.cancel())
        {
            cancelled = true;

            for(Section section : _getActiveSections())
            {
                Operation sectionDownload = section.getCurrentStateChangingOperation();
                if(sectionDownload != null)
                {
                    sectionDownload.cancel();
                }
            }

            //wake up the waiting work loop
            synchronized(_workLock)
            {
                // Wakes the wait in doWork so the loop reaches its interruption check instead of
                // waiting for a section's done signal.
                _workLock.notifyAll();
            }
        }

        return cancelled;
    }

    @Override
    public boolean suspend()
    {
        boolean suspended = false;
        // Suspends the active section downloads only when this operation's own suspend succeeded;
        // unlike cancel, it does not wake the work loop.
        if(super.suspend())
        {
            suspended = true;

            for(Section section : _getActiveSections())
            {
                Operation sectionDownload = section.getCurrentStateChangingOperation();
                if(sectionDownload != null)
                {
                    sectionDownload.suspend();
                }
            }
        }

        return suspended;
    }

    @Override
    public boolean pause()
    {
        boolean paused = false;

        // track the pause only when no execution error is pending
        if(_executionException == null)
        {
            // Called before super.pause, so it runs even if the pause is refused; pauses from
            // checkForFailure and the network handler have already set _executionException and are
            // not counted here.
            trackPaused();
        }

        if(super.pause())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            paused = true;

            // Pauses the active section downloads along with this operation; processQueue resumes
            // them on a later pass.
            for(Section section : _getActiveSections())
            {
                Operation sectionDownload = section.getCurrentStateChangingOperation();
                if(sectionDownload != null)
                {
                    sectionDownload.pause();
                }
            }

            // Saves the queue and the active set so a paused download can be restored with them.
            persistIfStarted();
        }

        return paused;
    }

    @Override
    public boolean resume()
    {
        boolean resumed = false;

        // Both are cleared before super.resume and stay cleared even when it refuses, so
        // pre-download runs again and an old error is not rethrown.
        _preDownloadComplete = false;
        _executionException = null;
        if(super.resume())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            resumed = true;

            // QUOTA_PENDING marks the wait for the pre-download checks, which later set METADATA
            // and then DOWNLOADING.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));

            persistIfStarted();

            // Wakes the work loop so it retries pre-download at once.
            doMoreWork();
        }

        return resumed;
    }

    public boolean addSection(Section section)
    {
        boolean retVal = false;
        // Only sections of this folio that the subclass still wants are queued; any other section
        // returns false and changes nothing.
        if(_getFolio().getSections().values().contains(section) && shouldDownloadSection(section))
        {
            synchronized(_getSectionQueue())
            {
                // The queue allows duplicates, so adding the same section twice queues it twice
                // and counts its size twice in the requested bytes.
                retVal = _getSectionQueue().add(section);
                // With 4,000,000 bytes requested so far, a 1,500,000-byte section raises the total
                // to 5,500,000.
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }

        return retVal;
    }

    protected abstract boolean shouldDownloadSection(Section section);

    protected abstract void downloadSection(Section section);

    public void persist() throws SQLException
    {
        // After unpersist this is a no-op, so later calls from pause, processQueue or cleanUp
        // cannot recreate the deleted row.
        if(!_unpersisted.get())
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    List<Collection<Section>> collectionsToPersist = new ArrayList<Collection<Section>>(2);
                    // Queue at index 0 and active set at index 1, the order
                    // loadSerializedPersistenceData reads them back, so the two must change
                    // together; the getters load any persisted data first, so restored sections
                    // are not overwritten with empty collections.
                    collectionsToPersist.add(0, _getSectionQueue());
                    collectionsToPersist.add(1, _getActiveSections());

                    try
                    {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collectionsToPersist);
                    }
                    catch(IOException e)
                    {
                        // On a serialization error the previous _serializedPersistenceData stays,
                        // and the row is still written with it.
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }

                    synchronized(_persistenceLock)
                    {
                        try
                        {
                            // Errors are logged on the executor thread, so this path never throws
                            // the SQLException that persist declares.
                            BaseFolioDownload.this.getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        }
                        catch(SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException
    {
        // getAndSet makes the delete run only once, even if unpersist is called repeatedly.
        if(!(_unpersisted.getAndSet(true)))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(_persistenceLock)
                    {
                        try
                        {
                            BaseFolioDownload.this.getInternalDao().delete((T) BaseFolioDownload.this);
                        }
                        catch(SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * On first use after a database load, replaces the id-only folio with the full row; if no row
     * is found, _folio becomes null. A query error is logged, leaves the id-only folio in place
     * and clears the flag, so the next call retries.
     */
    protected Folio _getFolio()
    {
        synchronized(_haveLoadedFolio)
        {
            if(!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    // setFolio also sets the flag again and makes the loaded folio the owner.
                    this.setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch(SQLException e)
                {
                    _haveLoadedFolio.set(false);
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void cleanUp()
    {
        // A failure to persist is only logged, so the folio reset below still happens.
        try
        {
            persist();
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean forceTrigger) throws OperationException
    {
        // The base class runs first, so getState below already reflects the final state.
        super.triggerCompletion(forceTrigger);

        if(getState() == OperationState.CANCELLED)
        {
            trackCancel();
        }

        // The row is removed on a forced trigger, on any end other than FAILED, or on a terminal
        // failure; a recoverable failure keeps it so the download can be restored and resumed.
        if(forceTrigger || getState() != OperationState.FAILED || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    protected PriorityBlockingQueue<Section> _getSectionQueue()
    {
        // Every read of the two collections goes through these getters, so persisted state is
        // loaded before first use.
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections()
    {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    private void loadSerializedPersistenceData()
    {
        synchronized(_haveLoadedQueues)
        {
            // The flag is set before reading, so a failed read is not retried and the collections
            // keep whatever was read before the error.
            if(!_haveLoadedQueues.getAndSet(true))
            {
                try
                {
                    // Null or empty data, as for a download never persisted, leaves both
                    // collections empty.
                    if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
                    {
                        byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));

                        // Persisted sections are stored by id and looked up again in the Section
                        // table when read.
                        Queryable<Section> sectionQueryable = new Queryable<Section>()
                        {
                            @Override
                            public Section queryForId(String localStorageId) throws SQLException
                            {
                                return Section.getDao().queryForId(localStorageId);
                            }
                        };

                        // Read order matches persist: queue first, then active set.
                        _persistenceUtils.readPersistedObjectCollection(is, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(is, _activeSections, sectionQueryable);

                        is.close();
                    }
                }
                catch(IOException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
                catch(SQLException e)
                {
                    // SQL errors are logged as warnings and I/O errors as errors; either way the
                    // download continues with what was read.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    private void acquireWifiLock()
    {
        Context context = MainApplication.getAppContext();
        if(context != null)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null)
            {
                // A new lock is created on every call and tagged with the download category name;
                // with no context or Wi-Fi manager no lock is taken, and releaseWifiLock then does
                // nothing.
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if(!_wifiLock.isHeld())
                {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock()
    {
        if(null != _wifiLock)
        {
            // Releases only a held lock, so a run whose acquire was skipped does not fail here.
            if(_wifiLock.isHeld())
                _wifiLock.release();
        }
    }

    /**
     * The API 18 target covers getAvailableBlocksLong and getBlockSizeLong, which run only behind
     * the SDK version check below.
     */
    @TargetApi(18)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, Operation.PausedException, InterruptedException, IOException
    {
        checkForInterruption(true);


        // Download quota check; a false result ends pre-download with
        // DOWNLOAD_VERIFICATION_FAILED.
        FutureTask<Boolean> preflightTasks = new FutureTask<Boolean>(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return _distributionService.verifyDownloadAllowed();
            }
        });
        FutureTask<EntitlementVerificationResponse> entitlementTask = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>()
        {
            @Override
            public EntitlementVerificationResponse call() throws Exception
            {
                return _distributionService.verifyEntitlement(_getFolio());
            }
        });
        // Returns its error instead of throwing it, so a failed check is rethrown as itself rather
        // than wrapped in an ExecutionException.
        FutureTask<FolioDownloadException> preDownloadChecks = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>()
        {
            @Override
            public FolioDownloadException call() throws Exception
            {
                FolioDownloadException result = null;
                if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                {
                    result = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                }
                else
                {
                    StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
                    if(location != null && location.canWrite())
                    {
                        // Free space is measured on the file system that holds the folio root's
                        // parent directory.
                        StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                        long bytesAvailable;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            //noinspection deprecation
                            bytesAvailable = (long) stat.getAvailableBlocks() *(long) stat.getBlockSize();
                        }
                        else
                        {
                            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                        }

                        // For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, so a
                        // folio of 5,000,000 bytes fails with NOT_ENOUGH_SPACE_TO_DOWNLOAD.
                        if(bytesAvailable < _getFolio().getDownloadSize())
                        {
                            result = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                        }
                    }
                    else
                    {
                        result = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
                    }
                }
                return result;
            }
        });
        FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
        FutureTask<FolioDescriptor> metdataTask = getMetadataFuture();

        // The entitlement, quota, manifest and metadata requests start together; their results are
        // awaited below one at a time, and each get blocks until that task ends.
        _executor.execute(entitlementTask);
        _executor.execute(preflightTasks);

        _executor.execute(manifestTask);
        _executor.execute(metdataTask);

        try
        {
            boolean allowDownload = preflightTasks.get();
            if(!allowDownload)
            {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
            }
            checkForInterruption(true);

            _entitlementResponse = entitlementTask.get();
            checkForInterruption(true);

            if(_entitlementResponse == null)
            {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid" );
            }

            // The entitlement descriptor is applied before the local checks start, so they see the
            // folio as updated from it; the manifest and then the metadata descriptors are applied
            // after it, in that order.
            _getFolio().updateWith(_key, _entitlementResponse.folioDescriptor);

            _executor.execute(preDownloadChecks);
            checkForInterruption(true);

            FolioDownloadException preDownloadError = preDownloadChecks.get();

            if(preDownloadError != null)
            {
                throw preDownloadError;
            }

            checkForInterruption(true);

            // Sums the queued sections' sizes: two sections of 3,000,000 and 2,000,000 bytes give
            // 5,000,000.
            Iterator<Section> queueIterator = _getSectionQueue().iterator();
            long totalDownloadSize = 0;

            while(queueIterator.hasNext())
            {
                Section section = queueIterator.next();
                totalDownloadSize += section.getDownloadSize();
            }

            //use the queued sections' size as requested bytes only when no bytes were requested yet
            updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), getProgress().getTotalRequestedBytes() > 0 ? null : totalDownloadSize, null, null, null, FolioDownloadProgress.State.METADATA));

            //report start/resume for download tracking
            trackStartResume();

            FolioDescriptor manifestResponse = manifestTask.get();
            checkForInterruption(true);

            // A null manifest is tracked as a failure and thrown; a null metadata result below is
            // handled the same way.
            if(manifestResponse == null)
            {
                final ManifestRetrievalFailedException manifestException = new ManifestRetrievalFailedException( ViewerExceptionCode.UNKNOWN_ERROR );
                trackFailure(manifestException);
                throw manifestException;
            }

            _getFolio().updateWith(_key, manifestResponse);

            checkForInterruption(true);

            FolioDescriptor metadataResponse = metdataTask.get();
            checkForInterruption(true);

            if(metadataResponse == null)
            {
                final MetadataRetrievalFailedException metadataRetrievalFailedException = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(metadataRetrievalFailedException);
                throw metadataRetrievalFailedException;
            }

            _getFolio().updateWith(_key, metadataResponse);
        }
        catch(ExecutionException e)
        {
            // The three known causes are tracked and rethrown unwrapped; any other cause is
            // logged and reported as a download error.
            Throwable preDownloadEx = e.getCause();
            if(preDownloadEx instanceof IllegalArgumentException)
            {
                trackFailure(preDownloadEx);
                throw(IllegalArgumentException) preDownloadEx;
            }
            if(preDownloadEx instanceof ManifestRetrievalFailedException)
            {
                trackFailure(preDownloadEx);
                throw(ManifestRetrievalFailedException) preDownloadEx ;
            }
            if(preDownloadEx instanceof MetadataRetrievalFailedException)
            {
                trackFailure(preDownloadEx);
                throw(MetadataRetrievalFailedException) preDownloadEx ;
            }

            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            trackFailure(preDownloadEx);
            throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "Pre-download failed for " + _getFolio() + ": " + preDownloadEx);
        }

        checkForInterruption(true);
        // persist the folio once the server data has been applied to it
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the executor, so pre-download completes without waiting for the
                    // write, and a database error is only logged.
                    _getFolio().persist();
                }
                catch(SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        // The last step, which subclasses may extend; the work loop keeps calling preDownload
        // until _preDownloadComplete is true.
        preDownloadExtra();
    }

    /**
     * An override must still set DOWNLOADING and _preDownloadComplete, or the work loop repeats
     * the whole pre-download on every pass.
     */
    protected void preDownloadExtra()
    {
        //make sure we set the state to downloading only when we're all good to go
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Creates the task without starting it; preDownload runs it on the executor, and a failure
     * inside retrieveManifest arrives there as the cause of an ExecutionException.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    /**
     * Same pattern as getManifestFuture, for the folio metadata.
     */
    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    protected void postDownload() throws FolioDownloadException
    {
        // NONCE marks the wait for the server to accept the completion nonce taken from the
        // entitlement response.
        updateProgressState(FolioDownloadProgress.State.NONCE);

        // only if the call fails should we consider the download failed
        if(!_distributionService.sendDownloadComplete(_getFolio(), _entitlementResponse.downloadCompleteNonce))
        {
            // On refusal the folio is not marked installed or viewable, and the error leaves
            // doWork through its catch.
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);

        trackComplete();

        // The folio is marked installed and viewable only after the nonce is accepted and
        // completion is tracked.
        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * Starts or resumes at most one section: active sections left from a restore or a pause come
     * first, then the queue fills the single active slot.
     */
    private void processQueue() throws InterruptedException
    {
        checkForInterruption(true);

        //the active sections are only changed by one caller at a time while sections are started or resumed
        synchronized(this)
        {
            if(!_getActiveSections().isEmpty())
            {
                // For each active section: with no operation yet, downloadSection starts one; an
                // inactive one is watched and resumed; a running one is only watched again.
                for(Section section : _getActiveSections())
                {
                    Operation sectionDownload = section.getCurrentStateChangingOperation();
                    // the section download was never started, so start it now
                    if(sectionDownload == null)
                    {
                        downloadSection(section);
                    }
                    else if(!sectionDownload.isActive())
                    {
                        // watch the paused one and resume it
                        watchOperation(section);
                        sectionDownload.resume();
                    }
                    else
                    {
                        // already running, only watch it
                        watchOperation(section);
                    }
                }
            }

            // Runs until one section is active or the queue is empty; a polled section that the
            // subclass no longer wants is dropped from the queue, not put back.
            while(_getActiveSections().size() < 1)
            {
                Section section;
                synchronized(_getSectionQueue())
                {
                    section = _getSectionQueue().poll();
                }

                if(section == null)
                {
                    // An empty queue returns at once, so the persist at the end of this method
                    // does not run on that pass.
                    return;
                }

                if(!shouldDownloadSection(section))
                {
                    continue;
                }

                // Added before its download starts, so cancel, pause and the done handler can find
                // it in the active set.
                _getActiveSections().add(section);
                Operation sectionDownload = section.getCurrentStateChangingOperation();
                if(sectionDownload != null)
                {
                    watchOperation(section);
                    sectionDownload.resume();
                }
                else
                {
                    downloadSection(section);
                }
            }
        }  // end synchronized(this)

        try
        {
            persist();
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", BaseFolioDownload.this);
        }
    }

    /**
     * Subscribes the progress and done handlers to a section download; an operation that is not a
     * BaseSectionDownload gets no handlers.
     */
    protected void watchOperation(Section section)
    {
        Operation foundOperation = section.getCurrentStateChangingOperation();
        if(foundOperation instanceof BaseSectionDownload)
        {
            BaseSectionDownload sectionDownload = (BaseSectionDownload) foundOperation;

            sectionDownload.getProgressSignal().add(_progressHandler);

            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }


    private void doMoreWork()
    {
        synchronized(_workLock)
        {
            // notify wakes one waiter, and the doWork thread is the one that waits on _workLock.
            _workLock.notify();
        }
    }

    /**
     * Called from the done handler after the active set and the pending error are updated, and
     * before the work loop is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    private void updateDownloadProgress(DownloadProgress downloadProgress)
    {
        //synchronized so only one progress update is made at a time
        synchronized(_progressLock)
        {
            // Copies the total, downloaded, extracted and validated bytes from the given progress;
            // the null arguments leave requested bytes and state as they are.
            updateProgress(getProgress().cloneForUpdate(downloadProgress.getTotalBytes(), null, downloadProgress.getBytesDownloaded(), downloadProgress.getBytesExtracted(), downloadProgress.getBytesValidated(), null));
        }
    }

    /**
     * Changes only the state; the byte counts are carried over.
     */
    protected void updateProgressState(FolioDownloadProgress.State state)
    {
        synchronized(_progressLock)
        {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }

    protected void updateRequestedBytesProgress(long requestedBytes)
    {
        synchronized(_progressLock)
        {
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }

    /**
     * Listens for network changes while doWork runs; doWork adds it at the start of each run and
     * removes it at the end.
     */
    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            //pause the download when the network became metered, unless the preference allows it
            if(!_preferencesService.getBoolean(R.string.android_legacy_multi_thread_mode_key, false) && _networkUtils.isNetworkMetered())
            {
                // Setting the error before pause makes pause skip trackPaused; the work loop's
                // checkForFailure later tracks it as a recoverable error and rethrows it.
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                BaseFolioDownload.this.pause();
            }
        }
    };

    /**
     * Turns each section progress report into the change since that section's last report and adds
     * it to the folio progress; being synchronized, it handles one report at a time.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation)
        {
            // If a section last reported 300 downloaded bytes and now reports 500, 200 is added to
            // the folio's count; with no snapshot yet, the whole 500 is added.
            BaseSectionDownload.Progress latestOperationProgress = _operationProgress.get(operation);

            long downloadBytesProgress = latestOperationProgress == null ? 0 : latestOperationProgress.getBytesDownloaded();
            long extractedBytesProgress = latestOperationProgress == null ? 0 : latestOperationProgress.getBytesExtracted();
            long validatedBytesProgress = latestOperationProgress == null ? 0 : latestOperationProgress.getBytesValidated();

            long downloadBytesDelta = operation.getProgress().getBytesDownloaded() - downloadBytesProgress;
            long extractedBytesDelta = operation.getProgress().getBytesExtracted() - extractedBytesProgress;
            long validatedBytesDelta = operation.getProgress().getBytesValidated() - validatedBytesProgress;

            FolioDownloadProgress progress = getProgress().cloneForUpdate(null, null, getProgress().getBytesDownloaded() + downloadBytesDelta, getProgress().getBytesExtracted() + extractedBytesDelta, getProgress().getBytesValidated() + validatedBytesDelta, null);

            // The clone keeps the baseline fixed even if the section's progress object changes
            // later.
            _operationProgress.put(operation, operation.getProgress().clone());

            // The snapshot advances even when the state is not ACTIVE, so bytes reported then are
            // not added to the folio count.
            if(OperationState.ACTIVE.equals(getState()))
            {
                updateDownloadProgress(progress);
            }
        }
    };

    /**
     * Runs when a section download ends: it records the error, unsubscribes, updates the active
     * set and queue, notifies the subclass and wakes the loop.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation)
        {
            synchronized(_exceptionLock)
            {
                // Only a non-null throwable replaces the pending error, so a successful section
                // does not clear an earlier one.
                if(operation.getThrowable() != null)
                    _executionException = operation.getThrowable();
            }

            // Once unsubscribed, a section download that is resumed later must be watched again,
            // which processQueue does.
            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            // We only want to remove a section download from
            // the active sections if:
            //   1. It failed and won't try again
            //   2. It didn't fail
            // Otherwise, we will keep this download around here.
            if(operation.isFailureTerminal() || _executionException == null)
            {
                // A terminal failure removes the section and puts it back in the queue; a
                // retryable failure keeps it active for processQueue to resume; a success with no
                // pending error just removes it.
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);

                // requeue the section when an error is pending
                if(_executionException != null)
                {
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            onSectionDownloadDone(operation);

            // wake up the work loop
            doMoreWork();
        }
    };

    /**
     * Called after every wait in the work loop.
     */
    private void checkForFailure() throws Throwable
    {
        // Reaching the loop while in FAILED state is treated as an error of its own.
        if(getState() == OperationState.FAILED)
        {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized(_exceptionLock)
        {
            if(_executionException != null)
            {
                // The download is paused before the error is thrown, so its row is kept, and
                // resume clears the error to continue.
                pause();

                trackRecoverableError(_executionException);

                throw _executionException;
            }
        }
    }

    private void resetProgress()
    {
        // Bytes downloaded are rebuilt from the bytes reported by active section downloads plus
        // the full sizes of installed sections: 1,000,000 from the active section plus installed
        // sections of 2,000,000 and 3,000,000 give 6,000,000.
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long downloadSize = 0;

        for(Section section : _getActiveSections())
        {
            // Restored active sections are linked to this folio again.
            section.associateFolio(_getFolio());
            if(section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
            {
                BaseSectionDownload sectionDownload = (BaseSectionDownload) section.getCurrentStateChangingOperation();

                BaseSectionDownload.Progress sectionProgress = sectionDownload.getProgress();
                downloadSize += sectionProgress.getBytesDownloaded();
                // Seeds the snapshots with the current section progress, so _progressHandler adds
                // only bytes reported afterwards.
                _operationProgress.put(sectionDownload, sectionProgress);
            }
        }

        for(Section section : _getFolio().getSections().values())
        {
            if(section.isInstalled())
            {
                downloadSize += section.getDownloadSize();
            }
        }

        progress.setBytesDownloaded(downloadSize);

        setProgress(progress);
    }

    protected void persistIfStarted()
    {
        // Nothing is written before the operation has started, so a download that is not yet
        // running gets no row from pause, resume or addSection.
        if(_started.get())
        {
            try
            {
                persist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Tracking hooks; this class calls start or resume after the pre-download checks, completion
     * after the nonce, pause in pause, failure during pre-download, recoverable errors in
     * checkForFailure and cancel in triggerCompletion.
     */
    protected abstract void trackStartResume();

    protected abstract void trackComplete();

    protected abstract void trackPaused();

    protected abstract void trackFailure(Throwable e);

    protected abstract void trackRecoverableError(Throwable e);

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackCancel();

    public String getFolioName()
    {
        // Joins title, product id and issue id with ": "; reading them loads the folio first if
        // needed.
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }
}
