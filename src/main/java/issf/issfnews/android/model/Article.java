/*
 * Stores an article's metadata as an ORMLite row and merges incoming descriptors into it,
 * recording each changed property for the change signal. All field access goes through the read
 * and write locks inherited from FolioPart. The constructor and applyDescriptor both go through
 * applyArticleFields, and fillDescriptor copies the persisted fields back out. Scroll position
 * changes have a dedicated signal. Pages-viewed data is decoded lazily from its Base64 column on
 * the first getPagesViewed call and encoded back in persist only after pagesViewedWasModified.
 * resetInstallation drops the in-memory tiles and dispatches the manifest change after releasing
 * the write lock.
 */
package issf.issfnews.android.model;

import android.net.Uri;
import android.util.Base64;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.library.operation.PersistenceUtils;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * An article of a folio. The folio's manifest gives its download data and index; its own
 * Folio.xml, parsed once the article is installed, gives its pages (tiles), layout and overlays.
 * The tiles and layout policies are kept in memory only, so the article manifest is parsed again
 * after a restart.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {
    /**
     * A single static instance serves every Article; getDao uses it, so it must be injected before
     * any DAO access.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Shared by all articles; it stays null until getDao first runs.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Created on the first call and reused after that. The static _persistenceManager must already
     * be injected.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * Injected per instance. getPagesViewed needs it when stored data exists, and persist needs it
     * when the set was modified.
     */
    @Inject
    PersistenceUtils _persistenceUtils;

    /**
     * The page within the article; a focus index of 0 is the first page.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
    /**
     * Fields marked as SERIALIZABLE are stored as Java-serialized bytes, so their classes must
     * stay serialization-compatible with rows already on disk.
     */
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations = null;
    @DatabaseField(columnName = "title")
    private String _title = null;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description = null;
    @DatabaseField(columnName = "author")
    private String _author = null;
    @DatabaseField(columnName = "kicker")
    private String _kicker = null;
    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto = false;
    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo = false;
    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio = false;
    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow = false;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement = false;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc = false;
    /**
     * Stays 0 until a descriptor supplies a count; fillDescriptor copies it out as given.
     */
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = 0;
    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = 0;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _portraitSmoothScrolling = false;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _landscapeSmoothScrolling = false;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion = null;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion = null;
    @DatabaseField(columnName = "portraitThumbnail")
    private String _portraitThumbnail = null;
    @DatabaseField(columnName = "landscapeThumbnail")
    private String _landscapeThumbnail = null;
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail = null;
    /**
     * Compared with equals in applyArticleFields, so only a different instant counts as a change.
     */
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated = null;
    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays = false;
    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming = false;
    /**
     * The pages-viewed bit set, serialized by PersistenceUtils (Base64) when persisted.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    private String _collectionData = null;
    /**
     * Position in the folio; -1 until known.
     */
    @DatabaseField(columnName = "index")
    private int _index = -1;
    /**
     * Like the other boolean columns, it only changes when a descriptor carries a non-null value
     * that differs.
     */
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent = false;

    // In memory only: filled from the article's Folio.xml.
    private List<Tile> _portraitTiles = null;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    private LayoutType _landscapeLayoutPolicy = null;
    /**
     * Set by applyArticleFields and cleared by resetInstallation. It is not a column, so it reads
     * false again after a reload from the database.
     */
    private boolean _isArticleManifestLoaded = false;

    /**
     * An HTML anchor to go to when the article's content is next created.
     */
    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * Monitor of the lazy read of _collectionData in getPagesViewed.
     */
    private final AtomicBoolean _haveLoadedPagesViewed = new AtomicBoolean(false);
    /**
     * Stays null until getPagesViewed runs or the descriptor constructor creates an empty set;
     * after that, the same instance is handed to every caller.
     */
    private BitSet _pagesViewed = null;
    /**
     * Set by pagesViewedWasModified and cleared by persist once the set has been serialized into
     * _collectionData.
     */
    private boolean _pagesViewedModified = false;

    /**
     * Created in postConstruct, so getScrollPositionChangedSignal returns null before then, and
     * setScrollPosition needs it for any changed position.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    // Required for ORMLite constructor.
    Article() {
    }

    /**
     * Builds a new article of the folio from a descriptor.
     */
    Article(ArticleDescriptor articleDescriptor, Folio folio) {
        super(articleDescriptor, folio);
        // All fields start at their declared defaults, so every non-null descriptor value that
        // differs from its default is applied.
        applyArticleFields(articleDescriptor, null);
        // A new article has no stored pages-viewed data.
        _haveLoadedPagesViewed.set(true);
        _pagesViewed = new BitSet();
    }

    @Override
    public void postConstruct() {
        // The article is cached before the superclass setup and before the scroll signal exists.
        addToCache(Article.class);

        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return Article.getDao();
    }

    @Override
    protected void applyDescriptor(ArticleDescriptor descriptor, List<PropertyChange<Article>> changes) {
        // Base-class fields are applied first, then the article fields, and both record into the
        // same change list.
        super.applyDescriptor(descriptor, changes);
        applyArticleFields(descriptor, changes);
    }

    /**
     * Applies the non-null article fields of the descriptor. Tiles in the descriptor mean it comes
     * from the article's own Folio.xml, so the article manifest then counts as loaded; this is
     * recorded last.
     */
    private void applyArticleFields(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
        // Boxed descriptor values are unboxed for the comparison. A null value means keep the
        // current value. For example, a descriptor index of 3 on a new article records index
        // changing from -1 to 3.
        if (d.index != null && _index != d.index) {
            recordChange(changes, "index", _index, d.index);
            _index = d.index;
        }
        // Strings are compared with equals, so an empty string is still applied and recorded,
        // unlike null.
        if (d.title != null && !d.title.equals(_title)) {
            recordChange(changes, "title", _title, d.title);
            _title = d.title;
        }
        if (d.description != null && !d.description.equals(_description)) {
            recordChange(changes, "description", _description, d.description);
            _description = d.description;
        }
        if (d.author != null && !d.author.equals(_author)) {
            recordChange(changes, "author", _author, d.author);
            _author = d.author;
        }
        if (d.kicker != null && !d.kicker.equals(_kicker)) {
            recordChange(changes, "kicker", _kicker, d.kicker);
            _kicker = d.kicker;
        }
        // The comparison here is by reference, so a different object is applied and recorded even
        // if it is equal in value.
        if (d.orientations != null && d.orientations != _orientations) {
            recordChange(changes, "orientations", _orientations, d.orientations);
            _orientations = d.orientations;
        }
        if (d.hasPhoto != null && _hasPhoto != d.hasPhoto) {
            recordChange(changes, "hasPhoto", _hasPhoto, d.hasPhoto);
            _hasPhoto = d.hasPhoto;
        }
        if (d.hasVideo != null && _hasVideo != d.hasVideo) {
            recordChange(changes, "hasVideo", _hasVideo, d.hasVideo);
            _hasVideo = d.hasVideo;
        }
        if (d.hasAudio != null && _hasAudio != d.hasAudio) {
            recordChange(changes, "hasAudio", _hasAudio, d.hasAudio);
            _hasAudio = d.hasAudio;
        }
        if (d.hasSlideshow != null && _hasSlideshow != d.hasSlideshow) {
            recordChange(changes, "hasSlideshow", _hasSlideshow, d.hasSlideshow);
            _hasSlideshow = d.hasSlideshow;
        }
        if (d.isAdvertisement != null && _isAdvertisement != d.isAdvertisement) {
            recordChange(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
            _isAdvertisement = d.isAdvertisement;
        }
        if (d.hideFromToc != null && _hideFromToc != d.hideFromToc) {
            recordChange(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
            _hideFromToc = d.hideFromToc;
        }
        if (d.portraitPages != null && _portraitPages != d.portraitPages) {
            recordChange(changes, "portraitPages", _portraitPages, d.portraitPages);
            _portraitPages = d.portraitPages;
        }
        if (d.landscapePages != null && _landscapePages != d.landscapePages) {
            recordChange(changes, "landscapePages", _landscapePages, d.landscapePages);
            _landscapePages = d.landscapePages;
        }
        if (d.isPortraitSmoothscrolling != null && _portraitSmoothScrolling != d.isPortraitSmoothscrolling) {
            recordChange(changes, "portraitSmoothScrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
            _portraitSmoothScrolling = d.isPortraitSmoothscrolling;
        }
        if (d.isLandscapeSmoothscrolling != null && _landscapeSmoothScrolling != d.isLandscapeSmoothscrolling) {
            recordChange(changes, "landscapeSmoothScrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
            _landscapeSmoothScrolling = d.isLandscapeSmoothscrolling;
        }
        // Layout policies are kept only in memory; they are compared by reference, like the
        // orientations.
        if (d.portraitLayoutPolicy != null && d.portraitLayoutPolicy != _portraitLayoutPolicy) {
            recordChange(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, d.portraitLayoutPolicy);
            _portraitLayoutPolicy = d.portraitLayoutPolicy;
        }
        if (d.landscapeLayoutPolicy != null && d.landscapeLayoutPolicy != _landscapeLayoutPolicy) {
            recordChange(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, d.landscapeLayoutPolicy);
            _landscapeLayoutPolicy = d.landscapeLayoutPolicy;
        }
        // The dimensions and the two versions are compared with equals before being replaced.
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
        if (d.portraitThumbnail != null && !d.portraitThumbnail.equals(_portraitThumbnail)) {
            recordChange(changes, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail);
            _portraitThumbnail = d.portraitThumbnail;
        }
        if (d.landscapeThumbnail != null && !d.landscapeThumbnail.equals(_landscapeThumbnail)) {
            recordChange(changes, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail);
            _landscapeThumbnail = d.landscapeThumbnail;
        }
        if (d.tocThumbnail != null && !d.tocThumbnail.equals(_tocThumbnail)) {
            recordChange(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
            _tocThumbnail = d.tocThumbnail;
        }
        if (d.lastUpdated != null && !d.lastUpdated.equals(_lastUpdated)) {
            recordChange(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
            _lastUpdated = d.lastUpdated;
        }
        if (d.alwaysDisplayOverlays != null && _alwaysDisplayOverlays != d.alwaysDisplayOverlays) {
            recordChange(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays);
            _alwaysDisplayOverlays = d.alwaysDisplayOverlays;
        }
        if (d.enableZooming != null && _enableZooming != d.enableZooming) {
            recordChange(changes, "enableZooming", _enableZooming, d.enableZooming);
            _enableZooming = d.enableZooming;
        }
        if (d.isTrustedContent != null && _isTrustedContent != d.isTrustedContent) {
            recordChange(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
            _isTrustedContent = d.isTrustedContent;
        }
        // A new tile list is recorded as a change even when it holds the same tiles, because the
        // lists are compared by reference.
        if (d.portraitTiles != null && d.portraitTiles != _portraitTiles) {
            recordChange(changes, "portraitTiles", _portraitTiles, d.portraitTiles);
            _portraitTiles = d.portraitTiles;
        }
        if (d.landscapeTiles != null && d.landscapeTiles != _landscapeTiles) {
            recordChange(changes, "landscapeTiles", _landscapeTiles, d.landscapeTiles);
            _landscapeTiles = d.landscapeTiles;
        }
        // Tiles for either orientation are enough. The flag check means the change is recorded
        // once, and nothing here clears the flag again.
        if ((d.portraitTiles != null || d.landscapeTiles != null) && !_isArticleManifestLoaded) {
            recordChange(changes, "isArticleManifestLoaded", false, true);
            _isArticleManifestLoaded = true;
        }
    }

    @Override
    protected void fillDescriptor(ArticleDescriptor descriptor) {
        // Only persisted fields are copied out; tiles, layout policies and the manifest flag are
        // left unset. Because every copied field is non-null, applying this descriptor back would
        // offer every field again.
        super.fillDescriptor(descriptor);
        descriptor.index = _index;
        descriptor.title = _title;
        descriptor.description = _description;
        descriptor.author = _author;
        descriptor.kicker = _kicker;
        descriptor.orientations = _orientations;
        descriptor.hasPhoto = _hasPhoto;
        descriptor.hasVideo = _hasVideo;
        descriptor.hasAudio = _hasAudio;
        descriptor.hasSlideshow = _hasSlideshow;
        descriptor.isAdvertisement = _isAdvertisement;
        descriptor.hideFromToc = _hideFromToc;
        descriptor.portraitPages = _portraitPages;
        descriptor.landscapePages = _landscapePages;
        descriptor.isPortraitSmoothscrolling = _portraitSmoothScrolling;
        descriptor.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
        descriptor.targetDimensions = _targetDimensions;
        descriptor.formatVersion = _formatVersion;
        descriptor.targetViewerVersion = _targetViewerVersion;
        descriptor.portraitThumbnail = _portraitThumbnail;
        descriptor.landscapeThumbnail = _landscapeThumbnail;
        descriptor.tocThumbnail = _tocThumbnail;
        descriptor.lastUpdated = _lastUpdated;
        descriptor.alwaysDisplayOverlays = _alwaysDisplayOverlays;
        descriptor.enableZooming = _enableZooming;
        descriptor.isTrustedContent = _isTrustedContent;
    }

    /**
     * Also forgets the parsed article manifest, since its files are deleted.
     */
    @Override
    void resetInstallation(ModificationKey modificationKey) {
        // The base class resets its own state first, before the in-memory manifest data is cleared
        // below.
        super.resetInstallation(modificationKey);

        List<PropertyChange<Article>> changes = null;
        _writeLock.lock();
        try {
            _portraitTiles = null;
            _landscapeTiles = null;
            if (_isArticleManifestLoaded) {
                _isArticleManifestLoaded = false;
                // The change list is only built when the flag was actually set, so resetting an
                // article that was never loaded dispatches nothing.
                changes = PropertyChange.createList(this, "isArticleManifestLoaded", true, false);
            }
        } finally {
            _writeLock.unlock();
            // The dispatch happens after the unlock, so listeners run without holding this
            // article's write lock.
            if (changes != null) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Each getter reads under the read lock, so it sees values written under the write lock by
     * other threads.
     */
    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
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

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isTrustedContent() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    public int getPortraitPages() {
        _readLock.lock();
        try {
            return _portraitPages;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePages() {
        _readLock.lock();
        try {
            return _landscapePages;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothScrolling() {
        _readLock.lock();
        try {
            return _portraitSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothScrolling() {
        _readLock.lock();
        try {
            return _landscapeSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy() {
        _readLock.lock();
        try {
            return _portraitLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy() {
        _readLock.lock();
        try {
            return _landscapeLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null until the article manifest is loaded.
     */
    public List<Tile> getPortraitTiles() {
        _readLock.lock();
        try {
            return _portraitTiles;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null until the article manifest is loaded.
     */
    public List<Tile> getLandscapeTiles() {
        _readLock.lock();
        try {
            return _landscapeTiles;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The path is read under the lock, but the URI is resolved outside it, because toUri also
     * calls getRoot.
     */
    public Uri getTocThumbnail() {
        String path;
        _readLock.lock();
        try {
            path = _tocThumbnail;
        } finally {
            _readLock.unlock();
        }
        return toUri(path);
    }

    /**
     * A stored path without a scheme that is not absolute is taken relative to the article's
     * root.
     */
    private Uri toUri(String path) {
        // A path like "images/toc.png" under the root /data/a becomes the file URI for
        // /data/a/images/toc.png. An "http" URL keeps its scheme and is returned as parsed, and so
        // does an absolute path like "/sdcard/t.png".
        if (path == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null && !new File(path).isAbsolute()) {
            File root = getRoot();
            // Without a root, a relative path is returned as a relative, scheme-less URI.
            if (root != null) {
                return Uri.fromFile(new File(root, path));
            }
        }
        return uri;
    }

    /**
     * True once the article's own Folio.xml has been applied; a change is dispatched as
     * "isArticleManifestLoaded".
     */
    public boolean isArticleManifestLoaded() {
        _readLock.lock();
        try {
            return _isArticleManifestLoaded;
        } finally {
            _readLock.unlock();
        }
    }

    public void setNamedAnchor(String namedAnchor) {
        // This needs no lock; a later set replaces an anchor that has not been taken yet.
        _namedAnchor.set(namedAnchor);
    }

    /**
     * The anchor is handed out once.
     */
    public String getAndResetNamedAnchor() {
        // getAndSet makes taking the anchor atomic, so if two callers race, only one of them
        // receives it.
        return _namedAnchor.getAndSet(null);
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
     * A different position is stored (marking the article unpersisted) and dispatched with the
     * sender, so a listener can tell its own changes apart. With persist the article is also
     * written at once, on the background executor.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean persist) {
        ScrollPosition oldPosition;
        boolean changed = false;
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            // Objects.equal treats two nulls as equal and a null against a value as different.
            if (!Objects.equal(oldPosition, scrollPosition)) {
                _scrollPosition = scrollPosition;
                // Clearing _persisted marks the article as needing a write.
                _persisted.set(false);
                changed = true;
            }
        } finally {
            _writeLock.unlock();
        }

        if (changed) {
            // The dispatch happens outside the write lock. It carries both positions and the
            // sender.
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
        // The write happens whenever persist is true, even when the position did not change.
        if (persist) {
            backgroundPersist();
        }
    }

    /**
     * The bits of the pages seen in this article. The caller changes the set itself and then
     * calls pagesViewedWasModified. Read from the stored data on first use.
     */
    public BitSet getPagesViewed() {
        // Locking on the flag object makes concurrent first callers wait until the set exists, and
        // getAndSet lets only the first one decode it.
        synchronized (_haveLoadedPagesViewed) {
            if (!_haveLoadedPagesViewed.getAndSet(true)) {
                BitSet pagesViewed = null;
                String data;
                _readLock.lock();
                try {
                    data = _collectionData;
                } finally {
                    _readLock.unlock();
                }
                // A null or empty column gives an empty set.
                if (data != null && data.length() > 0) {
                    try {
                        // The column holds Base64 text; it is decoded to bytes and then read back
                        // as a serialized object through PersistenceUtils.
                        ObjectInputStream istream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
                        Object object = _persistenceUtils.readPersistedObject(istream);
                        istream.close();
                        // Any object that is not a BitSet is ignored, and the article falls back
                        // to an empty set.
                        if (object instanceof BitSet) {
                            pagesViewed = (BitSet) object;
                        }
                    } catch (IOException e) {
                        // A read failure is only logged, and the pages-viewed history starts over
                        // as an empty set.
                        DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read the pages viewed of article [%s]", this);
                    }
                }
                _pagesViewed = (pagesViewed != null) ? pagesViewed : new BitSet();
            }
        }
        // The same instance goes to every caller, so a change made by one caller is seen by the
        // others and by persist.
        return _pagesViewed;
    }

    /**
     * Marks the pages-viewed set changed, so the next persist writes it.
     */
    public void pagesViewedWasModified() {
        // The flag is set under the write lock, so it pairs with persist, which reads and clears
        // it under the same lock.
        _writeLock.lock();
        try {
            _pagesViewedModified = true;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Serializes a changed pages-viewed set into its column before the row is written.
     */
    @Override
    public void persist() throws SQLException {
        _writeLock.lock();
        try {
            // The column is only rewritten after a reported modification and only once the set has
            // been loaded.
            if (_pagesViewedModified && _pagesViewed != null) {
                _collectionData = _persistenceUtils.writeObjectForPersistence(_pagesViewed);
                _pagesViewedModified = false;
            }
        } catch (IOException e) {
            // On failure the flag stays set, so the next persist tries again, and the column keeps
            // its previous value.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to serialize the pages viewed of article [%s]", this);
        } finally {
            _writeLock.unlock();
        }
        // The row write happens after the lock is released, using the serialized data prepared
        // above.
        super.persist();
    }

    @Override
    public String toString() {
        // The result looks like "[Article abc (3)]": the id from getId, then the index read under
        // the read lock.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("Article ");
        builder.append(this.getId());
        builder.append(" (");
        builder.append(this.getIndex());
        builder.append(")]");
        return builder.toString();
    }
}
