package issf.issfnews.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.exceptions.OperationException;
import issf.issfnews.android.library.operation.exceptions.SectionDownloadException;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.persistence.Persistable;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.signal.Signal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, at most NUM_SIMULTANEOUS_PART_DOWNLOADS at a time, each
 * through its own PartDownload. Part progress is summed into the section progress. A part failure
 * stops new parts from starting; once the running ones end, the errors are thrown together as a
 * SectionDownloadException. The failure is not terminal: resume runs the download again. When
 * every part is installed the section is marked installed. The queue and the active parts are
 * persisted in the subclass table, so a download can be restored. T is the row type its DAO
 * stores.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct
{
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;

    /**
     * Maximum number of parts downloading at once. Shared by all section downloads.
     */
    static int NUM_SIMULTANEOUS_PART_DOWNLOADS = 2;

    /**
     * Foreign field: a row read from the database fills in only the section's id. Code reads it
     * through _getSection(), which loads the full section once.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    /**
     * Base64 form of the download queue followed by the active parts. persist writes it and
     * loadSerializedPersistenceData reads it once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

    /**
     * Set by SectionDownload.reprioritizeArticle; the queue puts it first.
     */
    protected Article _prioritizedArticle;

    /**
     * Queue order: the prioritized article, then higher download priority, then other parts
     * before articles, then article index.
     */
    private final Comparator<FolioPart<?>> _partOrder = new Comparator<FolioPart<?>>()
    {
        @Override
        public int compare(FolioPart<?> part1, FolioPart<?> part2)
        {
            if (part1 == part2)
            {
                return 0;
            }
            if (part1 == _prioritizedArticle || part2 == _prioritizedArticle)
            {
                return part1 == _prioritizedArticle ? -1 : 1;
            }
            int result = part2.getDownloadPriority().compareTo(part1.getDownloadPriority());
            if (result == 0)
            {
                boolean isArticle1 = part1 instanceof Article;
                boolean isArticle2 = part2 instanceof Article;
                if (isArticle1 && isArticle2)
                {
                    result = ((Article) part1).getIndex() - ((Article) part2).getIndex();
                }
                else if (isArticle1 != isArticle2)
                {
                    result = isArticle1 ? 1 : -1;
                }
            }
            return result;
        }
    };

    /**
     * Parts waiting to download. Read it through _getDownloadQueue so persisted entries are
     * loaded first. Lock order: _activeDownloads, then _downloadQueue.
     */
    protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11, _partOrder);

    /**
     * Parts whose PartDownload is running. It is also the lock of the work loop in doWork, which
     * waits on it; the part handlers and resume, cancel and suspend notify it.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayList<FolioPart<?>>();

    /**
     * Errors of the parts that failed during the current run.
     */
    private final List<Throwable> _partFailures = new ArrayList<Throwable>();

    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    BaseSectionDownload()
    {
        super(true);

        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = false;
    }

    /**
     * Marks the section as loaded, so _getSection will not query it again, and makes it the owner
     * of this operation.
     */
    public void setSection(Section section)
    {
        _section = section;
        _haveLoadedSection.set(true);

        this.setOwner(_section);
    }

    public Section getSection()
    {
        return _getSection();
    }

    protected Section _getSection()
    {
        synchronized (_haveLoadedSection)
        {
            if (!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    this.setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    _haveLoadedSection.set(false);
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    /**
     * persist and unpersist cast this object to T, so every subclass instance must be a T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Runs first in doWork, before the queue and progress are built.
     */
    protected abstract void preDownloadSection();

    /**
     * Called each time a part has been installed.
     */
    protected void notifyOthersPartDone()
    {
    }

    /**
     * Built on first use, outside the progress lock: building takes the queue locks, which the
     * part handlers hold while they update progress.
     */
    @Override
    public Progress getProgress()
    {
        if (super.getProgress() == null)
        {
            createQueuesAndProgress();
        }
        return super.getProgress();
    }

    /**
     * Queues every part of the section that is neither installed, queued nor active, and starts
     * the progress with the installed parts counted as done. A part not yet installed has no
     * baseline in the part progress map, so its next report adds all its bytes.
     */
    protected void createQueuesAndProgress()
    {
        long totalBytes = 0L;
        long installedBytes = 0L;
        synchronized (_activeDownloads)
        {
            synchronized (_downloadQueue)
            {
                for (FolioPart<?> part : _getSection().getPartsMap().values())
                {
                    totalBytes += part.getDownloadSize();
                    if (part.isInstalled())
                    {
                        installedBytes += part.getDownloadSize();
                    }
                    else
                    {
                        Progress._partProgressMap.remove(part);
                        if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
                        {
                            _downloadQueue.add(part);
                        }
                    }
                }
            }
        }

        Progress progress = new Progress(_getSection(), totalBytes);
        progress._bytesDownloaded = installedBytes;
        progress._bytesValidated = installedBytes;
        progress._bytesExtracted = installedBytes;
        updateProgress(progress);
    }

    @Override
    protected void doWork() throws Throwable
    {
        if (_getSection() == null)
        {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }

        // Parts left active by an earlier run have no running PartDownload now: queue them again.
        loadSerializedPersistenceData();
        synchronized (_activeDownloads)
        {
            synchronized (_downloadQueue)
            {
                for (FolioPart<?> part : _activeDownloads)
                {
                    if (!_downloadQueue.contains(part))
                    {
                        _downloadQueue.add(part);
                    }
                }
                _activeDownloads.clear();
            }
            _partFailures.clear();
        }

        preDownloadSection();
        createQueuesAndProgress();

        while (true)
        {
            checkForInterruption();

            synchronized (_activeDownloads)
            {
                // After a failure no new part starts; the running ones are left to end.
                if (_partFailures.isEmpty())
                {
                    startQueuedParts();
                }

                if (_activeDownloads.isEmpty() && (!_partFailures.isEmpty() || _getDownloadQueue().isEmpty()))
                {
                    break;
                }

                _activeDownloads.wait();
            }
        }

        // A cancel or suspend that came in while the last parts ended.
        checkForInterruption();

        synchronized (_activeDownloads)
        {
            if (!_partFailures.isEmpty())
            {
                throw new SectionDownloadException("Failed to download " + _getSection(), new ArrayList<Throwable>(_partFailures));
            }
        }

        _getSection().setInstalled(_key, true);
    }

    /**
     * Starts queued parts until the limit of active parts is reached. A part whose previous
     * download is still ending (it was suspended) goes back to the queue and is retried when that
     * download is removed. Called with the _activeDownloads lock held.
     */
    private void startQueuedParts() throws DoubleStartException
    {
        List<FolioPart<?>> waiting = new ArrayList<FolioPart<?>>();
        while (_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS)
        {
            FolioPart<?> part;
            synchronized (_downloadQueue)
            {
                part = _getDownloadQueue().poll();
            }
            if (part == null)
            {
                break;
            }
            if (part.isInstalled() || _activeDownloads.contains(part))
            {
                continue;
            }

            Operation<?> current = part.getCurrentStateChangingOperation();
            if (current == null)
            {
                PartDownload download = _operationFactory.createPartDownload(part);
                watchPartDownload(download);
                _activeDownloads.add(part);
                download.start(_executor);
            }
            else if (current instanceof PartDownload && (current.isActive() || current.isPaused()))
            {
                watchPartDownload((PartDownload) current);
                _activeDownloads.add(part);
                current.resume();
            }
            else
            {
                if (current instanceof PartDownload)
                {
                    watchPartDownload((PartDownload) current);
                }
                // If it was removed before the watch began, the part can start now.
                if (part.getCurrentStateChangingOperation() == current)
                {
                    waiting.add(part);
                }
                else
                {
                    _downloadQueue.add(part);
                }
            }
        }

        synchronized (_downloadQueue)
        {
            _downloadQueue.addAll(waiting);
        }
    }

    private void watchPartDownload(PartDownload download)
    {
        download.getProgressSignal().add(_partProgressHandler);
        download.getRemovedSignal().add(_partRemovedHandler);
    }

    /**
     * Adds each part's change since its last report to the section totals. Example: last seen 300
     * bytes, now 500, so a section total of 10,000 becomes 10,200. With no baseline, the part's
     * full count is added.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            FolioPart<?> part = ((PartDownload) operation).getPart();
            PartDownload.Progress latest = operation.getProgress().clone();

            synchronized (_progressLock)
            {
                PartDownload.Progress previous = Progress._partProgressMap.put(part, latest);

                Progress progress = getProgress().clone();
                progress._bytesDownloaded += latest.getBytesDownloaded() - (previous == null ? 0 : previous.getBytesDownloaded());
                progress._bytesValidated += latest.getBytesValidated() - (previous == null ? 0 : previous.getBytesValidated());
                progress._bytesExtracted += latest.getBytesExtracted() - (previous == null ? 0 : previous.getBytesExtracted());
                updateProgress(progress);
            }
        }
    };

    /**
     * A part download was removed from its part: it completed, failed, was cancelled or was
     * suspended. A failure is recorded; a part left uninstalled without one is queued again.
     * Wakes the work loop and persists the changed queue.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partRemovedHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            operation.getProgressSignal().remove(_partProgressHandler);
            operation.getRemovedSignal().remove(_partRemovedHandler);

            FolioPart<?> part = ((PartDownload) operation).getPart();
            boolean installed = part.isInstalled();

            synchronized (_activeDownloads)
            {
                // A newer download may already be running for the part.
                Operation<?> current = part.getCurrentStateChangingOperation();
                if (current == null || current == operation)
                {
                    _activeDownloads.remove(part);
                }

                if (installed)
                {
                    Progress._partProgressMap.remove(part);
                }
                else if (operation.getState() == OperationState.FAILED)
                {
                    _partFailures.add(operation.getThrowable());
                }
                else if (!_activeDownloads.contains(part))
                {
                    synchronized (_downloadQueue)
                    {
                        if (!_downloadQueue.contains(part))
                        {
                            _downloadQueue.add(part);
                        }
                    }
                }

                _activeDownloads.notifyAll();
            }

            if (installed)
            {
                notifyOthersPartDone();
            }

            try
            {
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist the queue of [%s]", BaseSectionDownload.this);
            }
        }
    };

    /**
     * Copies the active parts under their lock, so their downloads can be told to pause, resume,
     * cancel or suspend without holding it.
     */
    private List<Operation<?>> getActivePartDownloads()
    {
        List<Operation<?>> downloads = new ArrayList<Operation<?>>();
        synchronized (_activeDownloads)
        {
            for (FolioPart<?> part : _activeDownloads)
            {
                Operation<?> download = part.getCurrentStateChangingOperation();
                if (download != null)
                {
                    downloads.add(download);
                }
            }
        }
        return downloads;
    }

    private void wakeWorkLoop()
    {
        synchronized (_activeDownloads)
        {
            _activeDownloads.notifyAll();
        }
    }

    @Override
    public boolean pause()
    {
        boolean paused = super.pause();
        if (paused)
        {
            for (Operation<?> download : getActivePartDownloads())
            {
                download.pause();
            }
        }
        return paused;
    }

    /**
     * Only paused part downloads are resumed: resume would run a finished one again.
     */
    @Override
    public boolean resume()
    {
        boolean resumed = super.resume();
        if (resumed)
        {
            for (Operation<?> download : getActivePartDownloads())
            {
                if (download.isPaused())
                {
                    download.resume();
                }
            }
            wakeWorkLoop();
        }
        return resumed;
    }

    @Override
    public boolean cancel()
    {
        boolean cancelled = super.cancel();
        if (cancelled)
        {
            for (Operation<?> download : getActivePartDownloads())
            {
                download.cancel();
            }
            wakeWorkLoop();
        }
        return cancelled;
    }

    @Override
    public boolean suspend()
    {
        boolean suspended = super.suspend();
        if (suspended)
        {
            for (Operation<?> download : getActivePartDownloads())
            {
                download.suspend();
            }
            wakeWorkLoop();
        }
        return suspended;
    }

    /**
     * Writes the row with the queue and the active parts; after unpersist it does nothing.
     */
    public void persist() throws SQLException
    {
        PriorityBlockingQueue<FolioPart<?>> downloadQueue = _getDownloadQueue();
        List<Collection<FolioPart<?>>> collectionsToPersist = new ArrayList<Collection<FolioPart<?>>>(2);
        synchronized (_activeDownloads)
        {
            synchronized (_downloadQueue)
            {
                collectionsToPersist.add(0, new ArrayList<FolioPart<?>>(downloadQueue));
                collectionsToPersist.add(1, new ArrayList<FolioPart<?>>(_activeDownloads));
            }
        }

        synchronized (_persistenceLock)
        {
            if (!_unpersisted.get())
            {
                try
                {
                    _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collectionsToPersist);
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the part collections for [%s]", this);
                }

                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    public void unpersist() throws SQLException
    {
        synchronized (_persistenceLock)
        {
            if (!_unpersisted.getAndSet(true))
            {
                getInternalDao().delete((T) this);
            }
        }
    }

    /**
     * The row is removed once the download has ended for good.
     */
    @Override
    protected void triggerCompletion(boolean forceTrigger) throws OperationException
    {
        super.triggerCompletion(forceTrigger);

        if (forceTrigger || getState() != OperationState.FAILED || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Loads persisted parts first, so use this instead of the field.
     */
    protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue()
    {
        loadSerializedPersistenceData();
        return _downloadQueue;
    }

    /**
     * Fills the queue and the active parts once from the serialized data, in the order persist
     * writes them. Read errors are logged and not retried.
     */
    private void loadSerializedPersistenceData()
    {
        synchronized (_haveLoadedQueues)
        {
            if (!_haveLoadedQueues.getAndSet(true) && _serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
            {
                try
                {
                    byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                    ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));

                    Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>()
                    {
                        @Override
                        public FolioPart<?> queryForId(String localStorageId) throws SQLException
                        {
                            return FolioPart.queryForId(localStorageId);
                        }
                    };

                    synchronized (_activeDownloads)
                    {
                        _persistenceUtils.readPersistedObjectCollection(is, _downloadQueue, partQueryable);
                        _persistenceUtils.readPersistedObjectCollection(is, _activeDownloads, partQueryable);
                    }
                    is.close();
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
                catch (SQLException e)
                {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    /**
     * Progress of a section: the sum of its parts' progress.
     */
    public static class Progress extends PartDownload.Progress
    {
        /**
         * Last progress seen per part, the baseline for the byte deltas added to a section's
         * progress. An entry is dropped once its part is installed or queued anew.
         */
        static Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        public Progress(Section section, long totalBytes)
        {
            super(totalBytes, section);
        }

        @Override
        public Progress clone()
        {
            Progress progress = new Progress((Section) _content, _totalBytes);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;
            return progress;
        }
    }
}
