/*
 * Four folio download error kinds, each printed as a fixed readable label through toString.
 */
package issf.issfnews.android.analytics;

public enum AnalyticsFolioDownloadErrorType {
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");

	String _errorType;
	
	AnalyticsFolioDownloadErrorType(String errorType) {
		_errorType = errorType;
	}
	
	public String toString() {
		return _errorType;
	}
}
