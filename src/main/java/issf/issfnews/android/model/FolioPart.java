package issf.issfnews.android.model;

import com.j256.ormlite.field.DatabaseField;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.ArticleInstallationDescriptor;
import issf.issfnews.android.model.vo.DownloadPriority;
import issf.issfnews.android.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A separately downloaded part of a folio: an article, or another part such as shared resources.
 * Each part has its own zip on the server (size and md5) and its own root directory once
 * installed. It belongs to a folio and, through the manifest, to one of the folio's sections.
 */
public abstract class FolioPart<T> extends ContentImpl<T> {

    /**
     * Finds a stored part by its local storage id, looking in the articles first. Returns null
     * when neither table holds it.
     */
    public static FolioPart<?> queryForId(String id) throws SQLException {
        FolioPart<?> part = Article.getDao().queryForId(id);
        if (part == null) {
            part = OtherFolioPart.getDao().queryForId(id);
        }
        return part;
    }

    /**
     * The part's id in the folio (from the manifest), which keys the parts maps. Not the local
     * storage id.
     */
    @DatabaseField(columnName = "id")
    protected String _id = null;

    /**
     * Monitor of the lazy load in _getFolio. A loaded row holds only the folio's id until then.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section = null;

    /**
     * Size of the part's zip; -1 when unknown.
     */
    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = -1;

    @DatabaseField(columnName = "md5")
    protected String _md5 = null;

    /**
     * MEDIUM unless the manifest gives one; the download queue orders parts by it.
     */
    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.MEDIUM;

    // Required for ORMLite constructor.
    FolioPart() {
    }

    /**
     * Builds a new part of the folio from a descriptor. Subclasses apply their own fields after
     * this, because their field initializers run after this constructor.
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(ContentImpl.NEW_INSTANCE);
        _folio = folio;
        _root = descriptor.root;
        applyPartFields(descriptor, null);

        // A new part has no stored folio or section to load; the section is associated by the
        // folio afterwards.
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    @SuppressWarnings("unchecked")
    private T getTypedPart() {
        return (T) this;
    }

    /**
     * Adds a change to the list, unless the list is null (a constructor applying a descriptor).
     */
    protected void recordChange(List<PropertyChange<T>> changes, String propertyName, Object oldValue, Object newValue) {
        if (changes != null) {
            changes.add(new PropertyChange<T>(getTypedPart(), propertyName, oldValue, newValue));
        }
    }

    /**
     * Applies the non-null download fields of the descriptor. The id is set only when the part has
     * none yet. Must be called with the write lock held, or from a constructor.
     */
    private void applyPartFields(ArticleDescriptor descriptor, List<PropertyChange<T>> changes) {
        if (_id == null && descriptor.id != null) {
            _id = descriptor.id;
        }
        if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
            recordChange(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
            _currentServerVersion = descriptor.serverVersion;
        }
        if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize) {
            recordChange(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
            _downloadSize = descriptor.downloadSize;
        }
        if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize) {
            recordChange(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
            _uncompressedSize = descriptor.uncompressedSize;
        }
        if (descriptor.md5 != null && !descriptor.md5.equals(_md5)) {
            recordChange(changes, "md5", _md5, descriptor.md5);
            _md5 = descriptor.md5;
        }
        if (descriptor.downloadPriority != null && descriptor.downloadPriority != _downloadPriority) {
            recordChange(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
            _downloadPriority = descriptor.downloadPriority;
        }
    }

    /**
     * Applies the descriptor's non-null fields and records each change. Subclasses add their own
     * fields. Called with the write lock held.
     */
    protected void applyDescriptor(ArticleDescriptor descriptor, List<PropertyChange<T>> changes) {
        applyPartFields(descriptor, changes);
    }

    /**
     * Only non-null descriptor fields are applied, and the part's id is never changed: the
     * descriptor may come from the folio's manifest or from the article's own Folio.xml, whose id
     * need not be the part id. Returns true when something changed; the part is then marked
     * unpersisted but not persisted.
     */
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            Queue<Object> calcs = getCalculatedPropertyValues();

            applyDescriptor(descriptor, changes);

            if (changes.isEmpty()) {
                return false;
            }
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(calcs));
            return true;
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Fills the descriptor with this part's fields, so that a replacement part can be built from
     * it. Called with the read lock held; subclasses add their own fields.
     */
    protected void fillDescriptor(ArticleDescriptor descriptor) {
        descriptor.id = _id;
        descriptor.serverVersion = _currentServerVersion;
        descriptor.downloadSize = _downloadSize;
        descriptor.uncompressedSize = _uncompressedSize;
        descriptor.md5 = _md5;
        descriptor.downloadPriority = _downloadPriority;
    }

    /**
     * A descriptor of this part, without its root. The install state (installed flag, installed
     * version, local storage id) is included only when asked for, so that without it the
     * descriptor describes a fresh copy of the part.
     */
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallState) {
        Section section = _getSection();
        String sectionName = (section != null) ? section.getName() : null;

        ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
        _readLock.lock();
        try {
            fillDescriptor(descriptor);
            descriptor.section = sectionName;
            if (includeInstallState) {
                descriptor.isInstalled = _isInstalled;
                descriptor.installedVersion = _installedVersion;
                descriptor.localStorageId = _localStorageId;
            }
            return descriptor;
        } finally {
            _readLock.unlock();
        }
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMd5() {
        _readLock.lock();
        try {
            return _md5;
        } finally {
            _readLock.unlock();
        }
    }

    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
            return _downloadPriority;
        } finally {
            _readLock.unlock();
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * The foreign field of a loaded row holds only the folio's id, so it is replaced once by the
     * row read by that id (the cached instance, if the folio is loaded).
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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

    public Section getSection() {
        return _getSection();
    }

    /**
     * Same lazy load as _getFolio, for the section.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                    _haveLoadedSection.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            return _section;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Makes the section this part's section. With addToSection the part is also put in the
     * section's parts map.
     */
    public void associateSection(Section section, boolean addToSection) {
        _writeLock.lock();
        try {
            if (_section != section) {
                _section = section;
                _persisted.set(false);
            }
            _haveLoadedSection.set(true);
        } finally {
            _writeLock.unlock();
        }
        if (addToSection && section != null) {
            section.addPart(this);
        }
    }

    /**
     * Makes the folio this part's folio and adds the part to the folio's parts map and, for an
     * article, to its article list. The article list is not re-sorted.
     */
    public void associateFolio(Folio folio) {
        _writeLock.lock();
        try {
            if (_folio != folio) {
                _folio = folio;
                _persisted.set(false);
            }
            _haveLoadedFolio.set(true);
        } finally {
            _writeLock.unlock();
        }
        if (folio != null) {
            folio.addPart(this);
        }
    }

    /**
     * Detaches the part from its section and its folio and sets its server version to -1, which
     * marks it for deletion. The row keeps its folio and section columns; the caller persists it.
     */
    public void orphan() {
        Section section = _getSection();
        if (section != null) {
            section.removePart(this);
        }
        Folio folio = _getFolio();
        if (folio != null) {
            folio.removePart(this);
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            Queue<Object> calcs = getCalculatedPropertyValues();
            if (_currentServerVersion != -1) {
                recordChange(changes, "currentServerVersion", _currentServerVersion, -1);
                _currentServerVersion = -1;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calcs));
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Returns the part to the not-downloaded state: not installed, no installed version, its files
     * and temp file deleted and its root and volume cleared. Used by Folio.reset, with the folio's
     * key.
     */
    void resetInstallation(ModificationKey modificationKey) {
        setInstalled(modificationKey, false);
        setInstalledVersion(modificationKey, -1);
        ContentStorage.deleteFiles(this);
    }

    /**
     * Besides this part's own key, the keys of its section and its folio are accepted (a section
     * update or a folio operation changes its parts). This may load the section and the folio.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        if (super.validateKey(modificationKey)) {
            return true;
        }
        Section section = _getSection();
        if (section != null && section.validateKey(modificationKey)) {
            return true;
        }
        Folio folio = _getFolio();
        return folio != null && folio.validateKey(modificationKey);
    }
}
