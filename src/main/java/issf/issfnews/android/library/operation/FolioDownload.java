/*
 * Downloads a folio section by section and lets the reader jump ahead to a chosen article.
 * Articles requested before their section download is running wait in a queue. preDownloadExtra
 * sets the DOWNLOADING state, marks pre-download done and replays that queue against the first
 * active section's download. Sections that are not installed get a section download started on the
 * executor. watchOperation attaches a one-shot handler that makes the folio viewable and persists
 * it in the background when a section's priority part finishes. The analytics hooks turn start,
 * resume, pause, cancel, completion and failure types into tracker calls.
 */
package issf.issfnews.android.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.analytics.AnalyticsFolioDownloadErrorType;
import issf.issfnews.android.analytics.AnalyticsFolioDownloadPathingState;
import issf.issfnews.android.analytics.PurchaseType;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.exceptions.FolioDownloadException;
import issf.issfnews.android.library.operation.exceptions.ManifestRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.MetadataRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.SectionDownloadException;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.persistence.ModelObjectCache;
import issf.issfnews.android.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Downloads a folio.
 */
@DatabaseTable
public class FolioDownload
    extends BaseFolioDownload<FolioDownload> {

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *      PERSISTENCE METHODS AND PROPERTIES
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private static Dao<FolioDownload, String> _dao = null;

    /**
     * A convenience getter method for the Dao
     * @return The Dao associated with instances of {@link FolioDownload}
     * @throws SQLException
     */
    public static Dao<FolioDownload, String> getDao() throws SQLException {
        // The Dao is created on the first call and reused by every instance afterwards.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             LOCAL FIELD PROPERTIES
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private Article _lastPrioratized = null;
    /**
     * Articles waiting for prioritization, oldest first. A repeated request is moved to the end,
     * so the last entry is the latest request. Access is guarded by locking the deque itself.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *               LIFECYCLE METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
        // Runs when a watched section download signals that its priority part is done. Only the
        // first such signal changes anything, since later ones find the folio already viewable.
        @Override
        public void onDispatch(Void nothing) {
            if (!_getFolio().isViewable()) {
                // make folio available to user if not already set
                _getFolio().setViewable(_key, true);

                // A final local lets the background task persist the same folio object this
                // handler just changed.
                final Folio folioToPersist = _getFolio();
                Runnable persistTask = new Runnable() {
                    public void run() {
                        try {
                            folioToPersist.persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                // The database write runs on the executor, not on the thread that dispatched the
                // signal.
                _executor.execute(persistTask);
            }
        }
    };

    /**
     * Ensures that this object gets cached mapped against its ID in OrmLite's object cache upon restore.
     */
    @Override
    public void postConstruct() {
        // A download with no id yet is not cached, because the cache is keyed by id.
        if (getId() != null) {
            try {

                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             PUBLIC CLASS METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    /**
     * Prioritizes the download of the given {@link Article}. If it can't be prioritized yet, it is queued
     * until the section downloads are running.
     *
     * @param article    The {@link Article} to be prioritized
     * @return false if the folio is not viewable yet, true otherwise
     */
    public boolean prioritizeArticle(Article article) {
        // A repeat request for the same object returns true at once, even if the folio is not
        // viewable.
        if (article == _lastPrioratized) {
            return true;
        } else if (!_getFolio().isViewable()) {
            return false;
        }
        // Before pre-download finishes, the article is only queued. Remove then add moves a repeat
        // to the back instead of storing it twice: with queue [A, B], a new request for A gives
        // [B, A].
        if (!_preDownloadComplete) {
            // if we aren't post-predownload, cannot immediately prioritize
            synchronized (_pendingPrioritizedArticleQueue) {
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
            return true;
        }

        Section section = article.getSection();

        // A section that is not yet among the active sections cannot take a request, so its
        // article waits in the queue.
        if (!_getActiveSections().contains(section)) {
            // we can't prioritize until the section asset download is started, so queue it up until it is
            synchronized (_pendingPrioritizedArticleQueue) {
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
            return true;
        }

        // _lastPrioratized changes only here, when the request goes straight to a running section
        // download.
        Operation operation = section.getCurrentStateChangingOperation();
        if (operation instanceof SectionDownload && operation.isActive()) {
            _lastPrioratized = article;
            ((SectionDownload) operation).reprioritizeArticle(article);
        } else {
            // the section download isn't running yet, so queue the article for later prioritization
            synchronized (_pendingPrioritizedArticleQueue) {
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
        }
        return true;
    }


    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             PROTECTED CLASS METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;

        // With no active section the queue is left as it is, since prioritizePendingArticles is
        // not called.
        if (_getActiveSections().size() > 0) {
            // only the first active section's download is used for prioritization
            Section activeSection = (Section) _getActiveSections().toArray()[0];
            // This may be null if the section has no current operation; prioritizePendingArticles
            // then just clears the queue.
            SectionDownload activeSectionDownload = (SectionDownload) activeSection.getCurrentStateChangingOperation();
            // if any articles are requested for prioritization but section downloads haven't started yet
            prioritizePendingArticles(activeSectionDownload);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Installed sections are skipped, so a resumed download fetches only the sections still
        // missing.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation operation = _operationFactory.createSectionDownload(section);
        // Watching comes before start, so the handler watchOperation attaches is in place before
        // the new download runs.
        watchOperation(section);
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section) {
        super.watchOperation(section);
        Operation operation = section.getCurrentStateChangingOperation();

        // addOnce removes the handler after its first dispatch; each watch of a section attaches
        // it again.
        if (operation instanceof SectionDownload) {
            ((SectionDownload) operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }

    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        //noop
    }


    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *              PRIVATE CLASS METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private void prioritizePendingArticles(SectionDownload downloadToBePrioritized) {
        synchronized (_pendingPrioritizedArticleQueue) {
            // A null download or an empty queue skips the replay, but the queue is cleared either
            // way. For example, [A, B, C] is replayed in order and leaves _lastPrioratized as C.
            if (!_pendingPrioritizedArticleQueue.isEmpty() && downloadToBePrioritized != null) {
                for (Article articleToBePrioritized : _pendingPrioritizedArticleQueue) {
                    downloadToBePrioritized.reprioritizeArticle(articleToBePrioritized);
                }
                // the last item will be the reprioritized rendition of interest
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *           ANALYTICS HOOKS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    protected void trackStartResume() {

        // A download counts as a new start only when no section is active and no bytes are
        // downloaded; anything else is reported as a resume.
        Folio folio = _getFolio();

        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) {
            String id = folio.getId();
            String issueId = folio.getIssueId();
            PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
            String subscriberId = folio.getSubscriberId();
            String subscriberType = folio.getSubscriberType();
            // The entitlement type is stored on the folio at start, and trackComplete reads it
            // back later.
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(id, issueId, purchaseType, subscriberId, subscriberType);
        } else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }

    }

    protected void trackComplete() {
        Folio folio = _getFolio();

        String id = folio.getId();
        String issueId = folio.getIssueId();
        PurchaseType purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        String subscriberId = folio.getSubscriberId();
        String subscriberType = folio.getSubscriberType();

        _trackerService.trackFolioDownloadCompleted(id, issueId, purchaseType, subscriberId, subscriberType);

    }

    protected void trackFailure(Throwable failure) {

        // For metadata or manifest failures, an unavailable network maps to NETWORK_ERROR and a
        // server or parse error to FULFILLMENT_ERROR. Every other failure maps to VIEWER_ERROR.
        if (failure instanceof MetadataRetrievalFailedException || failure instanceof ManifestRetrievalFailedException) {
            ViewerException exception = (ViewerException) failure;
            ViewerExceptionCode exceptionCode = exception.getErrorCode();

            if (exceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            } else if (exceptionCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || exceptionCode == ViewerExceptionCode.PARSE_ERROR) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            } else {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        } else {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    protected void trackCancel() {
        // A cancel is reported only if something had begun, the opposite of the fresh-start test
        // in trackStartResume.
        if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    protected void trackRecoverableError(Throwable failure) {
        // Null means no type chosen yet. A failure of any other class stays null and is reported
        // as VIEWER_ERROR by the firstNonNull below.
        AnalyticsFolioDownloadErrorType analyticsFolioDownloadErrorType = null;

        if (failure instanceof SectionDownloadException) {
            SectionDownloadException sectionDownloadException = (SectionDownloadException) failure;

            switch (sectionDownloadException.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        } else if (failure instanceof FolioDownloadException) {
            FolioDownloadException folioDownloadException = (FolioDownloadException) failure;
            // Only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported; any other FolioDownloadException
            // returns without tracking.
            if (folioDownloadException.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
                analyticsFolioDownloadErrorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            else
                return;
        }

        analyticsFolioDownloadErrorType = MoreObjects.firstNonNull(analyticsFolioDownloadErrorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

        _trackerService.trackFolioDownloadRecoverableError(getFolio(), analyticsFolioDownloadErrorType);
    }

    protected void trackPaused() {
        // User pauses and pauses caused by another download are reported under separate pathing
        // states.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
