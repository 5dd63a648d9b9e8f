package issf.issfnews.android.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.utils.BitmapUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference-counted bitmaps and keeps the unused ones for reuse. A bitmap whose last
 * reference is released comes back here; it is kept while the unused bitmaps fit in
 * MAX_UNUSED_FRACTION of the heap, and recycled otherwise. Thread-safe.
 */
@Singleton
public class BitmapPool {

    /**
     * The part of the maximum heap that unused bitmaps may take.
     */
    private static final int MAX_UNUSED_FRACTION = 8;

    private final BitmapUtils _bitmapUtils;

    /**
     * Unused bitmaps, least recently returned first.
     */
    private final LinkedList<Bitmap> _unused = new LinkedList<Bitmap>();
    private long _unusedBytes = 0;

    @Inject
    public BitmapPool(final BitmapUtils bitmapUtils)
    {
        _bitmapUtils = bitmapUtils;
    }

    /**
     * Returns a bitmap of exactly the given size and config with one reference, reusing an
     * unused one when possible.
     * @param size the size in pixels
     * @param config the bitmap config
     * @param eraseReused true to clear a reused bitmap to transparent; a new bitmap is always clear
     * @return the bitmap, or null for an empty size or when memory runs out
     */
    public RefCountedBitmap getBitmap(final Dimension size, final Bitmap.Config config, final boolean eraseReused)
    {
        if (size == null || size.isNull()) {
            return null;
        }
        Bitmap bitmap = takeUnused(size.width, size.height, config);
        if (bitmap != null) {
            if (eraseReused) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        }
        else {
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            }
            catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %s", size);
                drain();
                return null;
            }
        }
        return new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Wraps a freshly decoded bitmap with one reference.
     * @return the wrapper, or null for a null bitmap
     */
    public RefCountedBitmap refCountBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options)
    {
        return bitmap == null ? null : new RefCountedBitmap(this, bitmap, options);
    }

    /**
     * Wraps a rendered PDF bitmap with one reference.
     * @return the wrapper, or null for a null bitmap
     */
    public RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options)
    {
        return bitmap == null ? null : new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * Whether the heap has room for a new bitmap of this size.
     */
    public boolean canCreateBitmap(final int width, final int height, final Bitmap.Config config)
    {
        final Runtime runtime = Runtime.getRuntime();
        final long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) < available;
    }

    /**
     * Recycles every unused bitmap.
     */
    public synchronized void drain()
    {
        for (Bitmap bitmap : _unused) {
            bitmap.recycle();
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool drained %d bitmaps (%d bytes)", _unused.size(), _unusedBytes);
        _unused.clear();
        _unusedBytes = 0;
    }

    /**
     * Frees the memory the pool holds. Bitmaps still referenced are not touched.
     */
    public void releaseResources(final boolean isExpectingOOM)
    {
        drain();
    }

    /**
     * Takes back a bitmap whose last reference was released. Immutable bitmaps cannot be decoded
     * or drawn into, so they are recycled at once.
     */
    synchronized void recycle(final Bitmap bitmap)
    {
        if (bitmap.isRecycled()) {
            return;
        }
        final long bytes = bitmap.getAllocationByteCount();
        if (!bitmap.isMutable() || bytes > Runtime.getRuntime().maxMemory() / MAX_UNUSED_FRACTION) {
            bitmap.recycle();
            return;
        }
        _unused.addLast(bitmap);
        _unusedBytes += bytes;
        // The least recently returned bitmaps go first.
        while (_unusedBytes > Runtime.getRuntime().maxMemory() / MAX_UNUSED_FRACTION) {
            final Bitmap oldest = _unused.removeFirst();
            _unusedBytes -= oldest.getAllocationByteCount();
            oldest.recycle();
        }
    }

    /**
     * Removes and returns an unused bitmap of exactly this size and config, or null.
     */
    private synchronized Bitmap takeUnused(final int width, final int height, final Bitmap.Config config)
    {
        final Iterator<Bitmap> it = _unused.descendingIterator();
        while (it.hasNext()) {
            final Bitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                it.remove();
                _unusedBytes -= bitmap.getAllocationByteCount();
                return bitmap;
            }
        }
        return null;
    }
}
