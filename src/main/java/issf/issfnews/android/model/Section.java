/*
 * Models one section of a folio as an ORMLite row, unique per name and folio, and keeps the
 * folio's parts (articles and other parts) in a signaling map keyed by part id. The parts and the
 * full folio row are loaded lazily on first access. Each of these loads is guarded by an
 * AtomicBoolean that serves as both flag and monitor, while the inherited read and write locks
 * guard the fields. Updates from descriptors need an accepted modification key, mark the object as
 * not persisted and dispatch property changes after unlocking. The static persistence manager must
 * be injected before getDao is first called, and persist writes the section and then each of its
 * parts.
 */
package issf.issfnews.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.model.vo.SectionInstallationDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.signal.collection.SignalingMap;
import issf.issfnews.android.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The section representation for a folio.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>,
        Comparable<Section> {
    /**
     * Filled by static injection; getDao dereferences it, so it must be set before the first DAO
     * request.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<Section, String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses the cached instance on later calls.
     */
    public static Dao<Section, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    /**
     * True once parts came from the database or the object was built fresh; false again after a
     * failed load.
     */
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    private final SignalingHashMap<String, FolioPart<?>> _partsMap =
            new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Smallest Article index seen in this section, or -1 while none is known; compareTo orders
     * sections by it.
     */
    private int _lowestArticleIndex = -1;

    /**
     * Together with folioId this forms a unique combination, so one folio holds at most one
     * section row per name.
     */
    @DatabaseField(columnName = "name", uniqueCombo = true)
    private String _name = null;

    @DatabaseField(columnName = "landscapePreview")
    private String _landscapePreview = null;
    @DatabaseField(columnName = "portraitPreview")
    private String _portraitPreview = null;

    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(columnName = "folioId", foreign = true, uniqueCombo = true)
    private Folio _folio = null;

    // Required for ORMLite constructor.
    @SuppressWarnings("unused")
    Section() {
    }

    /**
     * Builds a new, unsaved section whose name and server version come from the descriptor and
     * which is tied to the given folio.
     */
    Section(SectionDescriptor sectionDescriptor, Folio folio) {
        super(ContentImpl.NEW_INSTANCE);
        _folio = folio;
        _name = sectionDescriptor.name;
        _currentServerVersion = sectionDescriptor.serverVersion;

        // We don't need to load the info from the database because we are
        // building this object up from a fresh object, and we can't possibly
        // have parts or folio info yet.
        _haveLoadedParts.set(true);
        _haveLoadedFolio.set(true);
    }

    @Override
    public void postConstruct() {
        // The object is added to the Section cache before the superclass's own post-construction
        // step runs.
        addToCache(Section.class);

        super.postConstruct();
    }

    
    /**
     * Adds or replaces the part under its id while holding the write lock. For an Article it also
     * keeps the running minimum index: indices 5 then 2 leave 2, and a later 7 leaves it at 2.
     */
    void addPart(FolioPart<?> part) {
        _writeLock.lock();
        try {
            // Going through _getPartsMap first runs any pending load, so stored parts are read
            // before this insertion and cannot overwrite it.
            _getPartsMap().put(part.getId(), part);
            if (part instanceof Article) {
                int index = ((Article) part).getIndex();
                if (_lowestArticleIndex == -1 || index < _lowestArticleIndex) {
                    _lowestArticleIndex = index;
                }
            }
        } finally {
            _writeLock.unlock();
        }
    }
    
    /**
     * remove the part from the section.
     * 
     * @return true if the part was actually in the section.
     */
    boolean removePart(FolioPart<?> part) {
        _writeLock.lock();
        try {
            // Removal is by id only, and _lowestArticleIndex is left as it was, even when the
            // removed part was the lowest article.
            return _getPartsMap().remove(part.getId()) != null;
        } finally {
            _writeLock.unlock();
        }
    }

    
    /**
     * Returns true only when the descriptor carries a non-null server version that differs from
     * the current one. It throws when the key is not accepted or when the names differ.
     */
    public boolean updateWith(ModificationKey modificationKey,
            SectionDescriptor sectionDescriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        // We need to lock here in case we are being updated from multiple
        // threads or are being read from or being removed from.
        _writeLock.lock();
        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();

        // Calculated values are captured before any field changes, so getCalculatedChanges can
        // later compare against this snapshot.
        Queue<Object> calcs = getCalculatedPropertyValues();

        try {
            // The name identifies the section within its folio, so a descriptor for another name
            // is rejected rather than applied.
            if(!_name.equals(sectionDescriptor.name))
                throw new IllegalArgumentException("A Section cannot be updated "
                        + "with an SectionDescriptor that has a different name");
            if(sectionDescriptor.serverVersion != null
                    && _currentServerVersion != sectionDescriptor.serverVersion) {
                changes.add(new PropertyChange<Section>(this,
                        "currentServerVersion", _currentServerVersion,
                        sectionDescriptor.serverVersion));
                _currentServerVersion = sectionDescriptor.serverVersion;
            }
            
            if (changes.isEmpty()) {
                return false;
            }

            // The persisted flag is cleared only when something changed; an identical descriptor
            // returns above and leaves it set.
            _persisted.set(false);
            // Add in the calculated changes
            changes.addAll(getCalculatedChanges(calcs));
            return true;
        } finally {
            _writeLock.unlock();

            // Listeners are signalled after the write lock is released, and only when the list has
            // entries, so a rejected descriptor dispatches nothing.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    
    /**
     * Runs updateWith first, which dispatches its own change signal. It then applies
     * installedVersion, localStorageId and isInstalled, ignoring any that are null; these three
     * clear the persisted flag but raise no signal. The result is true if any field changed.
     */
    public boolean updateInstallationWith(ModificationKey modificationKey,
            SectionInstallationDescriptor sectionDescriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (sectionDescriptor == null) {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        // updateWith takes and releases the write lock itself, so the server-version update and
        // the installation update below are two separate locked steps.
        boolean didSomething = this.updateWith(modificationKey,
                sectionDescriptor);

        _writeLock.lock();
        try {
            if(sectionDescriptor.installedVersion != null
                    && _installedVersion != sectionDescriptor.installedVersion) {
                _installedVersion = sectionDescriptor.installedVersion;
                _persisted.set(false);
                didSomething = true;
            }
            if(sectionDescriptor.localStorageId != null
                    && _localStorageId != sectionDescriptor.localStorageId) {
                _localStorageId = sectionDescriptor.localStorageId;
                _persisted.set(false);
                didSomething = true;
            }
            if(sectionDescriptor.isInstalled != null
                    && _isInstalled != sectionDescriptor.isInstalled) {
                _isInstalled = sectionDescriptor.isInstalled;
                _persisted.set(false);
                didSomething = true;
            }
            return didSomething;
        } finally {
            _writeLock.unlock();
        }
    }

    
    /**
     * Copies the current name, versions, install state and storage id into a new descriptor while
     * holding the read lock. It throws IllegalArgumentException when the name is null.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor() {
        _readLock.lock();
        try {
            if(_name == null) {
                throw new IllegalArgumentException(
                        "Invalid section becasue it's name is null");
            }
            SectionInstallationDescriptor descriptor =
                    new SectionInstallationDescriptor();
            descriptor.name = _name;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.installedVersion = _installedVersion;
            descriptor.isInstalled = _isInstalled;
            descriptor.localStorageId = _localStorageId;
            return descriptor;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Public access to the lazily loaded map; the first call may query the database.
     */
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    /**
     * Loads stored articles and other parts once, on first access. After an SQLException the
     * flag is cleared, so the next access runs the load again.
     * Callers get the live map, not a copy.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        // Synchronizing on the flag makes concurrent first callers wait until the load ends,
        // instead of seeing a half-filled map.
        synchronized(_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    // Only articles whose section and folio columns match this section are read;
                    // _getFolio may itself query the database first.
                    List<Article> articles = Article.getDao().queryBuilder().
                            where().
                            eq("section", this).
                            and().
                            eq("folioId", this._getFolio()).
                            query();
                    for (Article a : articles) {
                        _partsMap.put(a.getId(), a);
                        // Same running minimum as addPart: stored indices 4, 1, 3 leave 1.
                        if (_lowestArticleIndex == -1 || a.getIndex() < _lowestArticleIndex) {
                            _lowestArticleIndex = a.getIndex();
                        }
                    }

                    List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryBuilder().
                            where().
                            eq("section", this).
                            and().
                            eq("folioId", this._getFolio()).
                            query();
                    for (OtherFolioPart p : otherParts) {
                        _partsMap.put(p.getId(), p);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    _haveLoadedParts.set(false);
                }
            }
        }
        
        // The read lock only orders this return with writers; callers use the map after it is
        // released.
        _readLock.lock();
        try {
            return _partsMap;
        } finally {
            _readLock.unlock();
        }
    }
    
    @Override
    public long getDownloadSize() {
        // Parts are fetched before the read lock is taken, because the first access may run
        // queries. Their sizes are then summed over the live values view, and a section with no
        // parts returns 0.
        Collection<FolioPart<?>> parts = this._getPartsMap().values();

        _readLock.lock();
        try {
            long size = 0;
            for (FolioPart part : parts) {
                size += part.getDownloadSize();
            }
            return size;
        } finally {
            _readLock.unlock();
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }
    
    /**
     * The foreign field may hold only the folio's id, so it is replaced once by the full row read
     * by that id. After an SQLException the previous object is kept until the next access retries.
     */
    protected Folio _getFolio() {
        synchronized(_haveLoadedFolio) {
            if(!_haveLoadedFolio.getAndSet(true)) {
                try {
                    // _folio must be non-null here, because its local storage id is the key used
                    // for the lookup.
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                    _haveLoadedFolio.set(false);
                }
            }
        }
        
        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the field without locking and without touching _haveLoadedFolio. While that flag is
     * still false, the next _getFolio replaces this object with the row read by its id.
     */
    public void associateFolio(Folio folio) {
        _folio = folio;
    }

    @Override
    public boolean canUpdate() {
        _readLock.lock();
        try {
            if (!this.isNewStateChangingOperationAllowed()) {
                return false;
            }

            for(FolioPart<?> part : this._getPartsMap().values()) {
                if(part.canUpdate()) {
                    return true;
                }
            }
            return false;
        } finally {
            _readLock.unlock();
        }
    }

    
    @Override
    public int compareTo(Section another) {
        if (_lowestArticleIndex > -1 && another._lowestArticleIndex > -1) {
            if (_lowestArticleIndex < another._lowestArticleIndex) {
                return -1; // lower index means it comes first
            } else if (_lowestArticleIndex > another._lowestArticleIndex) {
                return 1; // higher index means it comes later
            } else {
                return 0; // same index is considered equal
            }
        } else {
            if (_lowestArticleIndex > -1) {
                return -1; // things with smallest article index come first
            } else if (another._lowestArticleIndex > -1) {
                return 1; // things with smallest article index come first
            } else {
                return 0; // neither have article index, treat them as equal
            }
        }

    }

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        _readLock.lock();
        try {
            if (super.validateKey(modificationKey)
                    || this._getFolio().validateKey(modificationKey)) {
                return true;
            } else {
                return false;
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return Section.getDao();
    }

    @Override
    public void persist() throws SQLException {
        ArrayList<FolioPart<?>> partsCopy = null;

        _readLock.lock();
        try {
            super.persist();
            // Copying the values gives the loop a fixed list, even if parts are added or removed
            // while it runs.
            partsCopy = new ArrayList<FolioPart<?>>(_getPartsMap().size());
            partsCopy.addAll(_getPartsMap().values());            
        } finally {
            _readLock.unlock();
        }
        for (@SuppressWarnings("rawtypes")
        FolioPart part : partsCopy) {
            part.persist();
        }
    }

    @Override
    public String toString() {
        // A section named Intro prints as [Section Intro].
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("Section ");
        builder.append(this.getName());
        builder.append("]");
        return builder.toString();
    }
}
