package issf.issfnews.android.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.signal.collection.SignalingArrayList;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.signal.collection.SignalingMap;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.Version;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A folio (one issue) of the library. Its data comes from the distribution server's folio
 * descriptors; the manifest descriptor adds its sections and parts. Besides the stored state of
 * ContentImpl it keeps the viewable flag, the reading position and the entitlement data, and it
 * reports isViewable, canPurchase and isCompatible as calculated properties.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio> {
    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<Folio, String> _dao = null;

    /**
     * Created on the first call and reused after that. The static _persistenceManager must already
     * be injected.
     */
    public static Dao<Folio, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    /**
     * Orders articles by index, ascending, or descending for a right-binding folio, whose first
     * article is then the last in the list.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(boolean isRightBinding) {
            _isRightBinding = isRightBinding;
        }

        @Override
        public int compare(Article lhs, Article rhs) {
            int lhsIndex = lhs.getIndex();
            int rhsIndex = rhs.getIndex();
            int order = (lhsIndex < rhsIndex) ? -1 : ((lhsIndex == rhsIndex) ? 0 : 1);
            return _isRightBinding ? -order : order;
        }
    }

    /**
     * The library's key is accepted as well as this folio's own (see validateKey).
     */
    @Inject
    LibraryModel _libraryModel;
    /**
     * Builds the sections and parts a manifest brings.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * The folio id on the distribution server, which keys the library's folio map.
     */
    @DatabaseField(columnName = "id")
    private String _id = null;
    @DatabaseField(columnName = "productId")
    private String _productId = null;
    @DatabaseField(columnName = "issueId")
    private String _issueId = null;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle = null;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber = null;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description = null;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription = null;
    @DatabaseField(columnName = "date")
    private Date _date = null;
    @DatabaseField(columnName = "filter")
    private String _filter = null;
    /**
     * Non-empty for a stage (preview) folio.
     */
    @DatabaseField(columnName = "subpath")
    private String _subpath = null;
    @DatabaseField(columnName = "price")
    private String _price = null;
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros = null;
    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode = null;
    @DatabaseField(columnName = "isFree")
    private boolean _isFree = false;
    /**
     * "", free, receipt, subscription, integrator, promotion or UNSYNCED (a receipt whose
     * registration must be retried).
     */
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType = null;
    /**
     * The purchase type notation recorded when the download started, for analytics.
     */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType = null;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId = null;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType = null;
    @DatabaseField(columnName = "hasSections")
    private boolean _hasSections = false;
    @DatabaseField(columnName = "isViewable")
    private boolean _isViewable = false;
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding = false;
    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _orientation = null;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion = null;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion = null;
    /**
     * The server's size of the whole folio; -1 when unknown.
     */
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize = -1;
    /**
     * The reading position: the focus index is the position of the focused article in
     * getArticles().
     */
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Set by the folio view when HTML articles are scaled to fill the view; not stored.
     */
    private Dimension _scaleHtmlArticlesToFillDimension = null;

    /**
     * Monitor of the lazy load of the sections, keyed by section name.
     */
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();

    /**
     * Monitor of the lazy load of the parts (keyed by part id) and of the article list, which
     * are loaded together.
     */
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    // Required for ORMLite constructor.
    Folio() {
    }

    /**
     * Builds a new folio from a descriptor, with the sections and parts it lists. A part with an
     * index is an article; a part without one is an other part. Each part joins the section named
     * in its descriptor.
     */
    Folio(FolioDescriptor folioDescriptor, FolioFactory factory) {
        super(ContentImpl.NEW_INSTANCE);
        _folioFactory = factory;
        _root = folioDescriptor.root;
        applyDescriptor(folioDescriptor, null);

        // A new folio has no stored sections or parts to load.
        _haveLoadedSections.set(true);
        _haveLoadedParts.set(true);

        for (SectionDescriptor sectionDescriptor : folioDescriptor.sectionDescriptors) {
            _sections.put(sectionDescriptor.name, factory.createSection(sectionDescriptor, this));
        }
        for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
            createPart(articleDescriptor);
        }
        sortArticles();
    }

    @Override
    public void postConstruct() {
        addToCache(Folio.class);

        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return Folio.getDao();
    }

    /**
     * Adds a change to the list, unless the list is null (the constructor).
     */
    private void recordChange(List<PropertyChange<Folio>> changes, String propertyName, Object oldValue, Object newValue) {
        if (changes != null) {
            changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, newValue));
        }
    }

    /**
     * Applies the non-null fields of the descriptor and records each change under its property
     * name. The id is set only when the folio has none yet. Called with the write lock held, or
     * from the constructor.
     */
    private void applyDescriptor(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
        if (_id == null && d.id != null) {
            recordChange(changes, "id", _id, d.id);
            _id = d.id;
        }
        if (d.serverVersion != null && _currentServerVersion != d.serverVersion) {
            recordChange(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
            _currentServerVersion = d.serverVersion;
        }
        if (d.productId != null && !d.productId.equals(_productId)) {
            recordChange(changes, "productId", _productId, d.productId);
            _productId = d.productId;
        }
        if (d.issueId != null && !d.issueId.equals(_issueId)) {
            recordChange(changes, "issueId", _issueId, d.issueId);
            _issueId = d.issueId;
        }
        if (d.magazineTitle != null && !d.magazineTitle.equals(_magazineTitle)) {
            recordChange(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
            _magazineTitle = d.magazineTitle;
        }
        if (d.folioNumber != null && !d.folioNumber.equals(_folioNumber)) {
            recordChange(changes, "folioNumber", _folioNumber, d.folioNumber);
            _folioNumber = d.folioNumber;
        }
        if (d.description != null && !d.description.equals(_description)) {
            recordChange(changes, "description", _description, d.description);
            _description = d.description;
        }
        if (d.storeDescription != null && !d.storeDescription.equals(_storeDescription)) {
            recordChange(changes, "storeDescription", _storeDescription, d.storeDescription);
            _storeDescription = d.storeDescription;
        }
        if (d.date != null && !d.date.equals(_date)) {
            recordChange(changes, "date", _date, d.date);
            _date = d.date;
        }
        if (d.filter != null && !d.filter.equals(_filter)) {
            recordChange(changes, "filter", _filter, d.filter);
            _filter = d.filter;
        }
        if (d.subpath != null && !d.subpath.equals(_subpath)) {
            recordChange(changes, "subpath", _subpath, d.subpath);
            _subpath = d.subpath;
        }
        if (d.price != null && !d.price.equals(_price)) {
            recordChange(changes, "price", _price, d.price);
            _price = d.price;
        }
        if (d.priceAmountMicros != null && !d.priceAmountMicros.equals(_priceAmountMicros)) {
            recordChange(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
            _priceAmountMicros = d.priceAmountMicros;
        }
        if (d.priceCurrencyCode != null && !d.priceCurrencyCode.equals(_priceCurrencyCode)) {
            recordChange(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
            _priceCurrencyCode = d.priceCurrencyCode;
        }
        if (d.isFree != null && _isFree != d.isFree) {
            recordChange(changes, "isFree", _isFree, d.isFree);
            _isFree = d.isFree;
        }
        if (d.entitlementType != null && !d.entitlementType.equals(_entitlementType)) {
            recordChange(changes, "entitlementType", _entitlementType, d.entitlementType);
            _entitlementType = d.entitlementType;
        }
        if (d.subscriberId != null && !d.subscriberId.equals(_subscriberId)) {
            recordChange(changes, "subscriberId", _subscriberId, d.subscriberId);
            _subscriberId = d.subscriberId;
        }
        if (d.subscriberType != null && !d.subscriberType.equals(_subscriberType)) {
            recordChange(changes, "subscriberType", _subscriberType, d.subscriberType);
            _subscriberType = d.subscriberType;
        }
        if (d.hasSections != null && _hasSections != d.hasSections) {
            recordChange(changes, "hasSections", _hasSections, d.hasSections);
            _hasSections = d.hasSections;
        }
        if (d.isRightBinding != null && _isRightBinding != d.isRightBinding) {
            recordChange(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
            _isRightBinding = d.isRightBinding;
        }
        if (d.orientation != null && d.orientation != _orientation) {
            recordChange(changes, "orientation", _orientation, d.orientation);
            _orientation = d.orientation;
        }
        if (d.targetDimensions != null && !d.targetDimensions.equals(_targetDimensions)) {
            recordChange(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
            _targetDimensions = d.targetDimensions;
        }
        if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) {
            recordChange(changes, "formatVersion", _formatVersion, d.formatVersion);
            _formatVersion = d.formatVersion;
        }
        if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) {
            recordChange(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
            _targetViewerVersion = d.targetViewerVersion;
        }
        if (d.downloadSize != null && _downloadSize != d.downloadSize) {
            recordChange(changes, "downloadSize", _downloadSize, d.downloadSize);
            _downloadSize = d.downloadSize;
        }
    }

    /**
     * Only non-null descriptor fields are applied, because most callers send a descriptor with the
     * id and one or two fields. A descriptor for another folio id is rejected. The changed
     * properties, including the calculated ones, are dispatched after the lock is released.
     *
     * A manifest descriptor also brings sections and parts: known ones are updated, new ones are
     * created, and parts missing from the manifest are marked for deletion (server version -1).
     *
     * @return true if anything changed; the folio is then marked unpersisted but not persisted.
     */
    public boolean updateWith(ModificationKey modificationKey, FolioDescriptor folioDescriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            if (folioDescriptor.id != null && _id != null && !_id.equals(folioDescriptor.id)) {
                throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
            }
            Queue<Object> calcs = getCalculatedPropertyValues();

            applyDescriptor(folioDescriptor, changes);

            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calcs));
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }

        // Sections and parts take their own locks, so they are updated outside this folio's lock.
        boolean childrenChanged = updateSectionsAndParts(modificationKey, folioDescriptor);

        return !changes.isEmpty() || childrenChanged;
    }

    /**
     * New sections are handed to a running folio download once their parts exist, since the
     * download queues the folio's sections before the manifest arrives.
     */
    private boolean updateSectionsAndParts(ModificationKey modificationKey, FolioDescriptor folioDescriptor) {
        boolean changed = false;
        List<Section> newSections = new ArrayList<Section>();

        if (!folioDescriptor.sectionDescriptors.isEmpty()) {
            SignalingHashMap<String, Section> sections = _getSections();
            for (SectionDescriptor sectionDescriptor : folioDescriptor.sectionDescriptors) {
                Section section = sections.get(sectionDescriptor.name);
                if (section != null) {
                    changed = section.updateWith(modificationKey, sectionDescriptor) || changed;
                } else {
                    Section newSection = _folioFactory.createSection(sectionDescriptor, this);
                    _writeLock.lock();
                    try {
                        sections.put(sectionDescriptor.name, newSection);
                        _persisted.set(false);
                    } finally {
                        _writeLock.unlock();
                    }
                    newSections.add(newSection);
                    changed = true;
                }
            }
        }

        if (!folioDescriptor.articleDescriptors.isEmpty()) {
            SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
            Set<String> manifestIds = new HashSet<String>();
            boolean added = false;
            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
                manifestIds.add(articleDescriptor.id);
                FolioPart<?> part = parts.get(articleDescriptor.id);
                if (part != null) {
                    changed = part.updateWith(modificationKey, articleDescriptor) || changed;
                } else {
                    createPart(articleDescriptor);
                    added = true;
                }
            }

            // Parts the server no longer lists are left for the section update to orphan.
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(parts.values())) {
                if (!manifestIds.contains(part.getId()) && part.getCurrentServerVersion() != -1) {
                    part.markForDeletion(modificationKey);
                    changed = true;
                }
            }

            if (added) {
                changed = true;
            }
            // An existing article's index or the binding may have changed as well.
            if (changed || folioDescriptor.isRightBinding != null) {
                sortArticles();
            }
        }

        if (!newSections.isEmpty()) {
            Operation<?> operation = getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload) {
                for (Section section : newSections) {
                    ((BaseFolioDownload<?>) operation).addSection(section);
                }
            }
        }

        return changed;
    }

    /**
     * Creates a part through the factory, joins it to the section named in the descriptor and adds
     * it to this folio. A descriptor without an index gives an other part.
     */
    private FolioPart<?> createPart(ArticleDescriptor articleDescriptor) {
        FolioPart<?> part;
        if (articleDescriptor.index == null) {
            part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
        } else {
            part = _folioFactory.createArticle(articleDescriptor, this);
        }

        Section section = (articleDescriptor.section != null) ? _getSections().get(articleDescriptor.section) : null;
        if (section != null) {
            part.associateSection(section, true);
        }
        addPart(part);
        return part;
    }

    /**
     * Puts the part in the parts map and, for an article, in the article list (unsorted).
     */
    void addPart(FolioPart<?> part) {
        SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
        _writeLock.lock();
        try {
            parts.put(part.getId(), part);
            if (part instanceof Article && !_articles.contains(part)) {
                _articles.add((Article) part);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Takes the part out of the parts map (if it is the part mapped under its id) and out of the
     * article list.
     */
    void removePart(FolioPart<?> part) {
        SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
        _writeLock.lock();
        try {
            if (parts.get(part.getId()) == part) {
                parts.remove(part.getId());
            }
            if (part instanceof Article) {
                _articles.remove(part);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    private void sortArticles() {
        SignalingArrayList<Article> articles = _getArticles();
        boolean isRightBinding = isRightBinding();
        _writeLock.lock();
        try {
            Collections.sort(articles, new ArticleComparatorByIndex(isRightBinding));
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Loads the stored sections once, on first access. After an SQLException the flag is cleared,
     * so the next access runs the load again. Callers get the live map.
     */
    private SignalingHashMap<String, Section> _getSections() {
        synchronized (_haveLoadedSections) {
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    List<Section> sections = Section.getDao().queryForEq("folioId", this);
                    for (Section section : sections) {
                        section.associateFolio(this);
                        _sections.put(section.getName(), section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem loading the sections of [%s]", this);
                    _haveLoadedSections.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            return _sections;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Loads the stored articles and other parts once, on first access, and sorts the articles.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    List<Article> articles = Article.getDao().queryForEq("folioId", this);
                    for (Article article : articles) {
                        _partsMap.put(article.getId(), article);
                        if (!_articles.contains(article)) {
                            _articles.add(article);
                        }
                    }
                    List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryForEq("folioId", this);
                    for (OtherFolioPart part : otherParts) {
                        _partsMap.put(part.getId(), part);
                    }
                    Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem loading the parts of [%s]", this);
                    _haveLoadedParts.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            return _partsMap;
        } finally {
            _readLock.unlock();
        }
    }

    private SignalingArrayList<Article> _getArticles() {
        _getPartsMap();

        _readLock.lock();
        try {
            return _articles;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The sections, keyed by name. The live map.
     */
    public SignalingMap<String, Section> getSections() {
        return _getSections();
    }

    /**
     * All parts (articles and other parts), keyed by part id. The live map.
     */
    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    /**
     * The articles in reading order as ArticleComparatorByIndex sorts them. The live list.
     */
    public SignalingArrayList<Article> getArticles() {
        return _getArticles();
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getIssueId() {
        _readLock.lock();
        try {
            return _issueId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle() {
        _readLock.lock();
        try {
            return _magazineTitle;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFolioNumber() {
        _readLock.lock();
        try {
            return _folioNumber;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();
        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getStoreDescription() {
        _readLock.lock();
        try {
            return _storeDescription;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getDate() {
        _readLock.lock();
        try {
            return _date;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFilter() {
        _readLock.lock();
        try {
            return _filter;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrice() {
        _readLock.lock();
        try {
            return _price;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros() {
        _readLock.lock();
        try {
            return _priceAmountMicros;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode() {
        _readLock.lock();
        try {
            return _priceCurrencyCode;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntitlementType() {
        _readLock.lock();
        try {
            return _entitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDownloadEntitlementType() {
        _readLock.lock();
        try {
            return _downloadEntitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFree() {
        _readLock.lock();
        try {
            return _isFree;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isRightBinding() {
        _readLock.lock();
        try {
            return _isRightBinding;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A stage folio (non-empty subpath) is a publisher's preview; its parts skip the md5 check.
     */
    public boolean isStage() {
        _readLock.lock();
        try {
            return !Strings.isNullOrEmpty(_subpath);
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getSupportedOrientations() {
        _readLock.lock();
        try {
            return _orientation;
        } finally {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion() {
        _readLock.lock();
        try {
            return _formatVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion() {
        _readLock.lock();
        try {
            return _targetViewerVersion;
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

    /**
     * True once the folio can be opened: set when its high-priority content or its whole download
     * is in place, cleared by reset.
     */
    public boolean isViewable() {
        _readLock.lock();
        try {
            return _isViewable;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * False when the folio needs a newer viewer: its target viewer version, if known, is above
     * MainApplication.VIEWER_VERSION. Too old a format is refused by the download's own check.
     */
    public boolean isCompatible() {
        _readLock.lock();
        try {
            return _targetViewerVersion == null || _targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isDownloading() {
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * Besides ContentImpl's rule, the folio must be free or entitled (any entitlement type).
     */
    @Override
    public boolean canDownload() {
        if (!super.canDownload()) {
            return false;
        }
        _readLock.lock();
        try {
            return _isFree || !Strings.isNullOrEmpty(_entitlementType);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A paid folio with a store price that is neither entitled nor viewable, while no
     * state-changing operation runs.
     */
    public boolean canPurchase() {
        boolean opAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return opAllowed && !_isFree && !_isViewable && Strings.isNullOrEmpty(_entitlementType)
                    && !Strings.isNullOrEmpty(_price);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Adds isViewable, canPurchase and isCompatible after ContentImpl's values; getCalculatedChanges
     * takes them in the same order.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> values = super.getCalculatedPropertyValues();
        values.add(this.isViewable());
        values.add(this.canPurchase());
        values.add(this.isCompatible());
        return values;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        addCalculatedChange(changes, "isViewable", oldValues, this.isViewable());
        addCalculatedChange(changes, "canPurchase", oldValues, this.canPurchase());
        addCalculatedChange(changes, "isCompatible", oldValues, this.isCompatible());
        return changes;
    }

    private void addCalculatedChange(List<PropertyChange<Folio>> changes, String propertyName, Queue<Object> oldValues, boolean newValue) {
        if (oldValues.peek() == null)
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        Object oldValue = oldValues.remove();
        if (((Boolean) oldValue) != newValue) {
            changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, newValue));
        }
    }

    /**
     * Dispatches isViewable (and the calculated properties that follow from it) when it changes.
     */
    public void setViewable(ModificationKey modificationKey, boolean isViewable) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            if (_isViewable != isViewable) {
                Queue<Object> calcs = getCalculatedPropertyValues();
                _isViewable = isViewable;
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

    public void setDownloadEntitlementType(ModificationKey modificationKey, String downloadEntitlementType) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType)) {
                recordChange(changes, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
                _downloadEntitlementType = downloadEntitlementType;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Returns the folio, its sections and its parts to the not-downloaded state: not installed,
     * no installed version, not viewable, their files deleted and the folio's root and volume
     * cleared. Then persists them.
     */
    public void reset(ModificationKey modificationKey) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getPartsMap().values())) {
            part.resetInstallation(modificationKey);
        }
        for (Section section : new ArrayList<Section>(_getSections().values())) {
            section.setInstalled(modificationKey, false);
            section.setInstalledVersion(modificationKey, -1);
        }

        setInstalled(modificationKey, false);
        setInstalledVersion(modificationKey, -1);
        setViewable(modificationKey, false);
        ContentStorage.deleteFiles(this);

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist the reset of [%s]", this);
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * A different position is stored (marking the folio unpersisted) and dispatched with the
     * sender, which listeners compare by identity to skip their own changes. With persist the
     * folio is also written at once, on the background executor; otherwise it is written with the
     * next persist (the folio view persists when it pauses).
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean persist) {
        ScrollPosition oldPosition;
        boolean changed = false;
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            if (!Objects.equal(oldPosition, scrollPosition)) {
                _scrollPosition = scrollPosition;
                _persisted.set(false);
                changed = true;
            }
        } finally {
            _writeLock.unlock();
        }

        if (changed) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
        if (persist) {
            backgroundPersist();
        }
    }

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
        _writeLock.lock();
        try {
            _scaleHtmlArticlesToFillDimension = dimension;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The library's key is accepted too: the library operations (update, sign-out, folio info)
     * change its folios.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return super.validateKey(modificationKey) || _libraryModel.validateKey(modificationKey);
    }

    /**
     * Writes the folio row first, then its sections and parts, outside the lock. Sections and
     * parts that were never loaded are not touched, since nothing can have changed them here.
     */
    @Override
    public void persist() throws SQLException {
        super.persist();

        List<Section> sectionsCopy = null;
        List<FolioPart<?>> partsCopy = null;
        if (_haveLoadedSections.get()) {
            SignalingHashMap<String, Section> sections = _getSections();
            _readLock.lock();
            try {
                sectionsCopy = new ArrayList<Section>(sections.values());
            } finally {
                _readLock.unlock();
            }
        }
        if (_haveLoadedParts.get()) {
            SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
            _readLock.lock();
            try {
                partsCopy = new ArrayList<FolioPart<?>>(parts.values());
            } finally {
                _readLock.unlock();
            }
        }

        if (sectionsCopy != null) {
            for (Section section : sectionsCopy) {
                section.persist();
            }
        }
        if (partsCopy != null) {
            for (FolioPart<?> part : partsCopy) {
                part.persist();
            }
        }
    }

    /**
     * Deletes the folio's row (not its sections' or parts'). Library operations call this outside
     * any SQL error handling, so a failure is only logged.
     */
    @Override
    public void unpersist() {
        try {
            super.unpersist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove [%s] from the database", this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("Folio ");
        builder.append(this.getId());
        builder.append("]");
        return builder.toString();
    }
}
