package issf.issfnews.android.library.operation;

/**
 * Model class representing all of the progress that can occur during the download of a folio.
 * <P>
 * It is mutable, but its mutability is protected so only subclasses can change it.
 * <P>
 * This class is immutable in the API sense only for clients; the only way it is expected to change is through a protected API.
 * <P>
 * This class is not thread-safe.
 */
public class DownloadProgress
{
    /**
     * Only subclasses may change the counts; clients only read them.
     */
    protected void setBytesDownloaded(long bytesDownloaded)
    {
        _bytesDownloaded = bytesDownloaded;
    }

    /**
     * All counts start at zero, and the constructor sets only the total.
     */
    private long _totalBytes = 0;

    private long _bytesDownloaded = 0;

    private long _bytesValidated = 0;

    private long _bytesExtracted = 0;

    public DownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    public long getTotalBytes()
    {
        return _totalBytes;
    }

    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }

    public long getBytesValidated()
    {
        return _bytesValidated;
    }

    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    /**
     * Each long is folded into an int by XOR of its upper and lower halves. The hash covers the
     * same four fields that equals compares.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int)(_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int)(_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int)(_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int)(_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // The check uses getClass, so a subclass instance never equals a plain DownloadProgress,
        // even with equal counts.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DownloadProgress other = (DownloadProgress)obj;
        if (_bytesDownloaded != other._bytesDownloaded)
        {
            return false;
        }
        if (_bytesExtracted != other._bytesExtracted)
        {
            return false;
        }
        if (_bytesValidated != other._bytesValidated)
        {
            return false;
        }
        if (_totalBytes != other._totalBytes)
        {
            return false;
        }
        return true;
    }

    /**
     * Accepts the parts to be overridden, but the non-overridden parts will use the current values
     * 
     * @param progress Download progress
     * @param totalBytes Total bytes
     * @param bytesDownloaded Bytes downloaded
     * @param bytesExtracted Bytes extracted
     * @param bytesValidated Bytes validated
     */
    protected void override(DownloadProgress progress, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
    {
        // This writes into progress, not into this object, and each null argument copies this
        // object's value. For example, if this object has total 100 and downloaded 40, override(p,
        // null, 60L, null, null) gives p a total of 100 and downloaded 60.
        progress._totalBytes = (totalBytes == null) ? _totalBytes : totalBytes;
        progress._bytesDownloaded = (bytesDownloaded == null) ? _bytesDownloaded : bytesDownloaded;
        progress._bytesValidated = (bytesValidated == null) ? _bytesValidated : bytesValidated;
        progress._bytesExtracted = (bytesExtracted == null) ? _bytesExtracted : bytesExtracted;
    }
}
