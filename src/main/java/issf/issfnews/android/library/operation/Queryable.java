package issf.issfnews.android.library.operation;

import java.sql.SQLException;

/**
 * Lightweight "query" interface that looks up an entity by its id.
 */
public interface Queryable<T> {

	/**
	 * PersistenceUtils treats a null result as "not found", logs it and skips the id.
	 */
	public T queryForId(String id) throws SQLException;
}
