/*
 * Progress for a folio download, adding a state and a requested-byte count to DownloadProgress.
 * Updates go through cloneForUpdate, which builds a new object and fills each field from its
 * argument, or from this object when that argument is null. The superclass override handles the
 * byte counts and the local override the two added fields. equals and hashCode include both added
 * fields on top of the superclass values.
 */
package issf.issfnews.android.library.operation;

/**
 * This class represents the progress indicator for folio downloads.
 */
public class FolioDownloadProgress
    extends DownloadProgress {

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *                          ENUMS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    public enum State {

        /**
         * Every new progress starts in this state.
         */
        QUOTA_PENDING,

        QUOTA,

        /**
         * Looking up entitlements.
         */
        ENTITLEMENT,

        /**
         * Downloading metadata.
         */
        METADATA,

        /**
         * Enqueuing section downloads.
         */
        DOWNLOADING,

        NONCE,

        /**
         * Download is completing.
         */
        COMPLETED
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             LOCAL FIELD DECLARATIONS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    private State _state = State.QUOTA_PENDING;
    /**
     * Starts at zero and changes only through cloneForUpdate on a new object.
     */
    private long _totalRequestedBytes = 0;

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *               LIFECYCLE METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    /**
     * Create a new FolioDownloadProgress with a known total (install size).
     *
     * @param totalBytes Install size in bytes
     */
    public FolioDownloadProgress(long totalBytes) {
        // Only the total is set here; the requested bytes start at zero and the state at
        // QUOTA_PENDING.
        super(totalBytes);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *              PUBLIC CLASS METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    public State getState() {
        return _state;
    }
    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     * Java Object Overrides / Interface Implementations
     * * * * * * * * * * * * * * * * * * * * * * * * */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // XOR of the upper and lower halves folds the 64-bit count into the int hash.
        result =
            prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        // An exact class match is required, so a subclass instance never equals a
        // FolioDownloadProgress.
        if (getClass() != obj.getClass()) return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state) return false;
        if (_totalRequestedBytes != other._totalRequestedBytes) return false;
        return true;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *             PROTECTED CLASS METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * */
    public FolioDownloadProgress cloneForUpdate(
        Long totalBytes,
        Long totalRequestedBytes,
        Long bytesDownloaded,
        Long bytesCompleted,
        Long bytesPending,
        State state) {

        // A null totalBytes keeps this object's total. For example, cloneForUpdate(null, null,
        // 500L, null, null, State.DOWNLOADING) keeps the total and requested bytes, sets the state
        // to DOWNLOADING and passes the byte counts to the superclass override.
        FolioDownloadProgress 
            newProgress =
                new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());

        super.override(newProgress, totalBytes, bytesDownloaded, bytesCompleted, bytesPending);
        override(newProgress, totalRequestedBytes, state);

        return newProgress;
    }

    protected void override(
        FolioDownloadProgress newProgress,
        Long totalRequestedBytes,
        State state) {

        // A null argument keeps this object's value, so a caller can change one field and carry
        // over the rest.
        newProgress._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
        newProgress._state = state == null ? _state : state;
    }
}
