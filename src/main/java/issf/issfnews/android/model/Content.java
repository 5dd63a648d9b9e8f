package issf.issfnews.android.model;

import issf.issfnews.android.library.operation.OperationOwner;
import issf.issfnews.android.persistence.Persistable;

/**
 * Content that is stored locally, can own operations and can be persisted.
 * A Content is referenced by its local storage id.
 */
public interface Content<T> extends OperationOwner, Persistable {

	/**
	 * Retrieves the 'local storage id' value of this Content.
	 * 
	 * @return The value of a Content's local storage id
	 */
	String getLocalStorageId();

	/**
	 * Returns the size that must be downloaded for this Content.
	 */
	public long getDownloadSize();

}
