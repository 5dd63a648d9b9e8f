package issf.issfnews.android.library.operation;

import issf.issfnews.android.model.Folio;

/**
 * This interface manages the issue of download concurrency.
 */
public interface DownloadManager
{
    /**
     * Monitors the instantiated download
     * 
     * @param baseFolioDownload The download operation to be monitored
     */
    public void monitor(BaseFolioDownload<?> baseFolioDownload);

    /**
     * Informs the DownloadManager of an archive of the specified folio
     * 
     * @param folio The folio the archive was initiated for
     */
    public void informOfArchive(Folio folio);

    /**
     * This method clears all downloads from the download queue, with the exception of the download currently running at the top of the queue.
     */
    public void clearDownloadQueueExceptTop();
}
