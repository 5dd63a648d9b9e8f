package issf.issfnews.android.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A RefCountedBitmap holding a rendered PDF page region, with the crop box the engine reported.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    /**
     * Set when this was made by toPdf(): the bitmap whose pixels are shared and on which this
     * holds one reference.
     */
    private final RefCountedBitmap _source;
    private volatile Rect _cropBox = null;

    RefCountedPdfBitmap(final BitmapPool pool, final Bitmap bitmap, final android.graphics.BitmapFactory.Options options)
    {
        super(pool, bitmap, options);
        _source = null;
    }

    RefCountedPdfBitmap(final RefCountedBitmap source)
    {
        super(null, source.getBitmap(), null);
        _source = source;
    }

    public Rect getCropBox()
    {
        return _cropBox;
    }

    public void setCropBox(final Rect cropBox)
    {
        _cropBox = cropBox;
    }

    /**
     * A shared bitmap is given back by releasing the source; an own bitmap goes to the pool.
     */
    @Override
    void onLastRelease(final Bitmap bitmap)
    {
        if (_source != null) {
            _source.release();
        }
        else {
            super.onLastRelease(bitmap);
        }
    }
}
