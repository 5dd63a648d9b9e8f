package issf.issfnews.android.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.persistence.ApplicationOpenHelper;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps previews as PNG files in the cache directory, one FolioPreviewRecord per file. A record
 * holds the folio version it was cached for; a preview of another version is stale and is not
 * returned.
 */
class DiskPreviewCache implements PreviewCache {

    /**
     * The FolioPreviewRecord table. The table is created on first use, since the open helper
     * creates no tables itself.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * @return the record for the descriptor's folio, orientation and dimensions, or null
         */
        synchronized FolioPreviewRecord findRecord(PreviewDescriptor descriptor) throws SQLException {
            final Map<String, Object> values = new HashMap<String, Object>();
            values.put("folioId", descriptor.folio.getId());
            values.put("orientation", descriptor.orientation);
            values.put("width", descriptor.dimensions.width);
            values.put("height", descriptor.dimensions.height);
            final List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
            return records.isEmpty() ? null : records.get(0);
        }

        synchronized List<FolioPreviewRecord> getAllRecords() throws SQLException {
            return getDao().queryForAll();
        }

        /**
         * Adds a new record or updates a known one.
         */
        synchronized void saveRecord(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        synchronized void deleteRecord(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }

        private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                final ConnectionSource connectionSource = _helper.getConnectionSource();
                TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
                _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
            }
            return _dao;
        }
    }

    private final File _cacheDir;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;

    /**
     * The executor is not needed: the provider calls this cache on background threads only.
     */
    DiskPreviewCache(File cacheDir, RecordManager recordManager, FileUtils fileUtils,
            StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _cacheDir = cacheDir;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Decodes the cached file. Returns null on a miss, for a stale preview, and when the file
     * cannot be decoded.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        final FolioPreviewRecord record;
        try {
            record = _recordManager.findRecord(descriptor);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Record lookup failed.", descriptor);
            return null;
        }
        if (record == null) {
            return null;
        }
        // A stale record stays until cachePreview replaces it or trimCache drops it.
        if (!isCurrent(record, getVersion(descriptor.folio))) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Stale preview (version %d).", descriptor, record.version);
            return null;
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
    }

    /**
     * Writes the preview to a new file, then points the record at it and deletes the file it
     * pointed at before. Does nothing when a current preview is already on disk.
     */
    @Override
    public void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws IOException, SQLException {
        final Bitmap pixels = bitmap.getBitmap();
        if (pixels == null) {
            return;
        }
        final int version = getVersion(descriptor.folio);
        synchronized (this) {
            FolioPreviewRecord record = _recordManager.findRecord(descriptor);
            if (record != null && isCurrent(record, version)) {
                return;
            }

            _fileUtils.ensureDirExists(_cacheDir);
            final File file = _fileUtils.createTempFile("preview", ".png", _cacheDir);
            final OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try {
                pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }

            File oldFile = null;
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            } else {
                oldFile = record.cachedImageFile;
            }
            record.version = version;
            record.cachedImageFile = file;
            _recordManager.saveRecord(record);

            if (oldFile != null) {
                oldFile.delete();
            }
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Cached.", descriptor);
    }

    /**
     * Removes the records and files of every folio not in the list.
     */
    @Override
    public void trimCache(List<Folio> foliosToKeep) throws InterruptedException {
        final Set<String> idsToKeep = new HashSet<String>();
        synchronized (foliosToKeep) {
            for (Folio folio : foliosToKeep) {
                idsToKeep.add(folio.getId());
            }
        }
        final List<FolioPreviewRecord> records;
        try {
            records = _recordManager.getAllRecords();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Trim failed.");
            return;
        }
        for (FolioPreviewRecord record : records) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (!idsToKeep.contains(record.folioId)) {
                removeRecord(record);
            }
        }
    }

    private synchronized void removeRecord(FolioPreviewRecord record) {
        try {
            _recordManager.deleteRecord(record);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Record removal failed.");
        }
        if (record.cachedImageFile != null) {
            record.cachedImageFile.delete();
        }
    }

    /**
     * A record is current while it is for the given version and its file is still there.
     */
    private static boolean isCurrent(FolioPreviewRecord record, int version) {
        return record.version == version && record.cachedImageFile != null && record.cachedImageFile.exists();
    }

    /**
     * The version a preview is cached for: the folio's server version.
     */
    private static int getVersion(Folio folio) {
        return folio.getCurrentServerVersion();
    }
}
