package issf.issfnews.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {

    // CONSTANTS
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * This is a static field, so the instance adapter never sets it. The separate static injection
     * assigns it, and until that runs it is null.
     */
    @Inject
    static DeviceUtils          _deviceUtils;
    @Inject
    SettingsService             _settingService;
    @Inject
    BitmapUtils                 _bitmapUtils;
    @Inject
    BitmapPool                  _bitmapPool;
    @Inject
    FolioViewModel              _model;
    @Inject
    MemoryManager               _memoryManager;
    @Inject
    FileUtils                   _fileUtils;

    @Inject
    public BitmapFactory()
    {
        // Instances made with plain new get their members from the application graph here. The
        // adapter's get() then injects the same fields a second time.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    /**
     * Decodes the asset into options.inBitmap, reusing the previous bitmap only when its size still matches.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Article article, final Overlay overlay, final IContentLifecycle.LifecycleState state, final Asset asset, android.graphics.BitmapFactory.Options options)
    {
        Bitmap bitmap = null;
        if (options == null) {
            // Create a new options instance.
            options = new android.graphics.BitmapFactory.Options();
            // Mutable so the decoded bitmap can later be passed back as inBitmap.
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else {            
            // Validate that the options works with this bitmap.
            if (options.inBitmap != null) {
                // If image size does not match then free the options.inBitmap.
                if ((options.inSampleSize != 1) || (asset.size.width != options.inBitmap.getWidth()) || (asset.size.height != options.inBitmap.getHeight())) {
                    options.inBitmap.recycle();
                    options.inBitmap = null;
                    // Without this reset, a sample size from the previous asset would carry over
                    // to this one.
                    options.inSampleSize = getMinimumInSampleSize(asset.size);
                }
            }
            else {
                // No bitmap to reuse, so the sample size must be worked out for this asset.
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }
        final String filePath = asset.uri.getPath();
        try {
            // If inBitmap is set, the pixels are decoded into that existing bitmap.
            bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        }
        catch (OutOfMemoryError e) {
            // Free memory to try and avoid the next out of memory. 
            _memoryManager.onOutOfMemory(overlay, state);
        }
        // After an out-of-memory error or a null decode, this clears inBitmap, so the next call
        // starts without a bitmap to reuse.
        options.inBitmap = bitmap;
        return options;
    }
    
    public RefCountedBitmap decodeFile(final String filePath)
    {
        // Normalize Unicode in the filePath.
        final String normalizedFilePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        RefCountedBitmap refCountedBitmap = null;
        // Get the bitmap dimensions.
        final Dimension bounds = getDimensions(normalizedFilePath);
        
        // Get the in sample size based on the minimum power of 2. 
        final int inSampleSize = getMinimumInSampleSize(bounds);
        // Calculate the scaled dimensions.
        final Dimension scaledBounds = getScaledDimensions(bounds, inSampleSize);
        
        // If the bitmap does not have to be scaled.
        if (inSampleSize == 1) {
            refCountedBitmap = _bitmapPool.getBitmap(scaledBounds, Bitmap.Config.ARGB_8888, false);
            // If the pool returns null, nothing is decoded; the method logs and returns null.
            if (refCountedBitmap != null) {
                final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
        
                // Decode the file.
                final Bitmap decoded = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, options);
                // The decode must have written into the pooled bitmap itself. A null result, or a
                // different bitmap, means reuse did not happen, so the pooled reference is given
                // back.
                if ((decoded != null) && (decoded == refCountedBitmap.getBitmap())) {
                    refCountedBitmap.setOptions(options);
                }
                else {
                    // Decode failed we need to release the bitmap back to the bitmap pool.
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        }
        // Else, the bitmap has to be scaled.
        else {
            // No bitmap is given to reuse, so the decoder allocates a new one at the reduced size.
            final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            final Bitmap decoded = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(decoded, options);
        }
        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return refCountedBitmap;
    }

    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
    {
        RefCountedBitmap refCountedBitmap = null;
        // Get the bitmap dimensions.
        final Dimension bounds = getDimensions(data, offset, length);
        

        // Get the in sample size based on the minimum power of 2. 
        final int inSampleSize = getMinimumInSampleSize(bounds);
        // Calculate the scaled dimensions.
        final Dimension scaledBounds = getScaledDimensions(bounds, inSampleSize);
        
        // If the bitmap does not have to be scaled.
        if (inSampleSize == 1) {
            refCountedBitmap = _bitmapPool.getBitmap(scaledBounds, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);
        
                // Decode the file.
                final Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
                // Same identity check as decodeFile: the result must be the pooled bitmap itself.
                if ((decoded != null) && (decoded == refCountedBitmap.getBitmap())) {
                    refCountedBitmap.setOptions(options);
                }
                else {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    // Decode failed we need to release the bitmap back to the bitmap pool.
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        }
        // Else, the bitmap has to be scaled.
        else {
            final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            final Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(decoded, options);
        }
        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return refCountedBitmap;
    }

    /**
     * Returns the smallest power of 2 sample size that keeps the larger side within MAX_BITMAP_SIZE.
     */
    public int getMinimumInSampleSize(final Dimension bounds)
    {
        int inSampleSize;
        // A side exactly equal to MAX_BITMAP_SIZE needs no scaling. Zero or -1 bounds also give 1.
        if ((bounds.width > MAX_BITMAP_SIZE) || (bounds.height > MAX_BITMAP_SIZE)) {
            int powerOfAnInSampleSize = 0;
            // The longer side sets the ratio. When the sides are equal, the height branch gives
            // the same value.
            if (bounds.width > bounds.height) {
                final double maxScaleRatio = Math.ceil((double)bounds.width / (double)MAX_BITMAP_SIZE);
                final int maxScaleRatioInt = (int)Math.ceil((maxScaleRatio));
                powerOfAnInSampleSize = (int)Math.ceil(Math.log(maxScaleRatioInt) / Math.log(2));
            }
            else {
                final double maxScaleRatio = Math.ceil((double)bounds.height / (double)MAX_BITMAP_SIZE);
                final int maxScaleRatioInt = (int)Math.ceil((maxScaleRatio));
                powerOfAnInSampleSize = (int)Math.ceil(Math.log(maxScaleRatioInt) / Math.log(2));
            }
            inSampleSize = (int)Math.pow(2, powerOfAnInSampleSize);
        }
        else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Get the dimensions for the given bitmap file.
     */
    private Dimension getDimensions(final String filePath) {
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Only decode the bitmap bounds.
        options.inJustDecodeBounds = true;
        // Load only the image bounds.
        // Ignore the return value here, this bitmap is not loaded so will always return null.
        android.graphics.BitmapFactory.decodeFile(filePath, options);
        // Return the bitmap bounds.
        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(final byte[] data, final int offset, final int length) {
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Only decode the bitmap bounds.
        options.inJustDecodeBounds = true;
        // Load only the image bounds.
        // Ignore the return value here, this bitmap is not loaded so will always return null.
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
        // Return the bitmap bounds.
        return new Dimension(options.outWidth, options.outHeight);
    }
    
    /*
     * Return the scaled dimensions based on the provided inSampleSize.
     */    
    public Dimension getScaledDimensions(final Dimension dims, final int inSampleSize) {
        // A sample size below 1 would divide by zero or make the dimensions negative or larger.
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        Dimension scaledDims;
        if (inSampleSize != 1) {
            // Integer division truncates: 3001/4 gives 750.
            final int width = dims.width / inSampleSize;
            final int height = dims.height / inSampleSize;
            scaledDims = new Dimension(width, height);
        }
        else {
            // For sample size 1 the same Dimension instance is returned, not a copy.
            scaledDims = dims;
        }
        return scaledDims;
    }
    
    /**
     * Runs during class initialisation, before any injection. It therefore uses only
     * Resources.getSystem() and needs no application context.
     */
    private static int getMaxBitmapSize()
    {
        // Get the screen width and height.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The longer screen side is used, so the result is the same in either orientation.
        final int popStyleSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        int size = 2048;
        // A screen up to 2048 gives 2048, and up to 4096 gives 4096. Larger screens are logged as
        // unsupported and still capped at 4096.
        if (popStyleSize > 2048) {
            if ((popStyleSize > 2048) && (popStyleSize <= 4096)) {
                size = 4096;
            }
            else {
                // Bitmaps > 4096 are not supported.
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", popStyleSize);
                size = 4096;
            }
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", size);
        return size;
    }
    
    public RefCountedBitmap createScaledBitmap(final RefCountedBitmap refCountedBitmap, final int dstWidth, final int dstHeight) {
        final Bitmap src = refCountedBitmap.getBitmap();
        final int width = src.getWidth();
        final int height = src.getHeight();
        RefCountedBitmap dst = refCountedBitmap;
        // When the size already matches, the argument itself is returned and no pooled bitmap is
        // taken.
        if ((dstWidth != width) || (dstHeight != height)) {
            // Get a destination bitmap.
            dst = _bitmapPool.getBitmap(new Dimension(dstWidth, dstHeight), Bitmap.Config.ARGB_8888, false);
            if (dst == null) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.createScaledBitmap failed.");
                return null;
            }
            
            // Create a canvas and scale the dst bitmap.
            final Canvas canvas = new Canvas();
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(dst.getBitmap());
            // A null source rect stretches the whole source into the destination. Bitmap filtering
            // smooths the resampling.
            canvas.drawBitmap(src, null, new Rect(0, 0, dstWidth, dstHeight), paint);
            
            // Reset the options for the dst bitmap
            dst.setOptions(null);
        }
        return dst;
    }
    
    /**
     * This function will check if we have the necessary amount of memory needed to create a bitmap.  If not, the bitmapPool is drained.   
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap src) {
        RefCountedPdfBitmap dst = null;
        // A null source returns null.
        if (src != null) {
            // Draining the pool frees memory before the full-size copy is allocated.
            if (!_bitmapPool.canCreateBitmap(src.getWidth(), src.getHeight(), src.getConfig())) {
                _bitmapPool.drain();
            }
            final Bitmap decodedDst = src.copy(src.getConfig(), src.isMutable());
            // The options describe the copy at sample size 1, as for an unscaled decode.
            final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(decodedDst, 1);
            dst = _bitmapPool.refCountPdfBitmap(decodedDst, options);
        }
        return dst;
    }
    
    /**
     * Releases the resources held by the bitmap pool.
     */
    public void releaseResources(boolean isExpectingOOM)
    {
        _bitmapPool.releaseResources(isExpectingOOM);
    }
}
