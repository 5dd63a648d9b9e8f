/*
 * Folio download states and error kinds, each printed as a fixed label; fromString maps a label
 * back to its constant.
 */
package issf.issfnews.android.analytics;

public enum AnalyticsFolioDownloadPathingState {
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("user paused"),
    PAUSED_BY_DOWNLOAD("paused by another download"),
    FAILED("terminated"),
    CANCELLED("cancelled"),
    COMPLETED("completed"),
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) {
        _downloadStatus = downloadStatus;
    }

    public String toString() {
        return _downloadStatus;
    }

    /**
     * Matching ignores case, so "Completed" gives COMPLETED. Null or an unknown label throws
     * IllegalArgumentException instead of returning null.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String text) {
        if (text != null) {
            for (AnalyticsFolioDownloadPathingState status : values()) {
                if (text.equalsIgnoreCase(status.toString())) {
                    return status;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
