package issf.issfnews.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article, such as resources shared by the articles. It is always
 * downloaded with high priority and has no columns of its own.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<OtherFolioPart, String> _dao = null;

    /**
     * Created on the first call and reused after that. The static _persistenceManager must already
     * be injected.
     */
    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    // Required for ORMLite constructor.
    OtherFolioPart() {
    }

    /**
     * Builds a new part of the folio from a descriptor.
     */
    OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(descriptor, folio);
    }

    @Override
    public void postConstruct() {
        addToCache(OtherFolioPart.class);

        super.postConstruct();
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return OtherFolioPart.getDao();
    }

    /**
     * Points the part at another directory, for example after its files were moved aside during
     * an update. Marks the part unpersisted.
     */
    public void setRoot(ModificationKey modificationKey, File root) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("OtherFolioPart ");
        builder.append(this.getId());
        builder.append("]");
        return builder.toString();
    }
}
