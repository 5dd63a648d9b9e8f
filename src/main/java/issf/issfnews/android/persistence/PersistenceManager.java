/*
 * Builds OrmLite DAOs on the single helper's connection source and creates each table on first
 * use. It attaches the shared ModelObjectCache to each DAO, so objects passing through it are
 * cached and, where they opt in, injected.
 */
package issf.issfnews.android.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {

	@Inject ModelObjectCache _modelObjectCache;
	@Inject ApplicationOpenHelper _helper;

	@Inject public PersistenceManager() {}

	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass)
			throws SQLException {
		ConnectionSource cs = _helper.getConnectionSource();
		// Tables appear here, since the helper's onCreate creates none.
		TableUtils.createTableIfNotExists(cs, clazz);
		Dao<T, ID> dao = DaoManager.createDao(cs, clazz);
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	/**
	 * Shortcut for entities whose ids are strings.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		return createDao(clazz, String.class);
	}
}
