package issf.issfnews.android.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap shared by reference count. It is handed out by the BitmapPool with one reference,
 * which belongs to the receiver. Every retain() must be matched by one release(); the last
 * release gives the bitmap back to the pool, after which getBitmap() returns null.
 * Thread-safe.
 */
public class RefCountedBitmap {

    private final BitmapPool _pool;
    private Bitmap _bitmap;
    private android.graphics.BitmapFactory.Options _options;
    private int _refCount = 1;

    /**
     * The part of the content this bitmap holds (in content coordinates), or null.
     */
    private volatile Rect _viewport = null;
    /**
     * The scaling factor the bitmap was rendered for.
     */
    private volatile float _scalingFactor = 1.0f;

    RefCountedBitmap(final BitmapPool pool, final Bitmap bitmap, final android.graphics.BitmapFactory.Options options)
    {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    /**
     * @return the bitmap, or null once the last reference was released
     */
    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    /**
     * Takes one more reference.
     */
    public synchronized void retain()
    {
        _refCount++;
    }

    /**
     * Drops one reference. The last one gives the bitmap back to the pool.
     */
    public void release()
    {
        final Bitmap bitmap;
        synchronized (this) {
            _refCount--;
            if (_refCount != 0 || _bitmap == null) {
                return;
            }
            bitmap = _bitmap;
            _bitmap = null;
            _options = null;
        }
        onLastRelease(bitmap);
    }

    /**
     * The options the pixels were decoded with; null when they were drawn rather than decoded.
     */
    public synchronized void setOptions(final android.graphics.BitmapFactory.Options options)
    {
        _options = options;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public void setViewport(final Rect viewport)
    {
        _viewport = viewport;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    public void setScalingFactor(final float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    /**
     * Returns a PDF bitmap sharing this bitmap's pixels. It holds its own reference on this one,
     * so the caller may release this bitmap afterwards; the pixels go back to the pool when both
     * are released.
     */
    public RefCountedPdfBitmap toPdf()
    {
        retain();
        final RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(this);
        pdfBitmap.setViewport(_viewport);
        pdfBitmap.setScalingFactor(_scalingFactor);
        return pdfBitmap;
    }

    /**
     * Called once, outside the lock, when the reference count reaches zero.
     */
    void onLastRelease(final Bitmap bitmap)
    {
        _pool.recycle(bitmap);
    }
}
